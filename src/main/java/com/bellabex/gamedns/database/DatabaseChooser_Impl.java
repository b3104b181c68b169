/*
 * Room's concrete database for five tables: Rule, App, AppLog, AppLogConnection and
 * ResourceRecord. createOpenHelper hands Room a delegate whose methods create the tables on a new
 * file, drop them for a destructive migration, run builder callbacks, and compare the file's
 * schema with the expected one. The invalidation tracker watches the same five tables, so writes
 * reach observers, and clearAllTables empties them together. Each DAO getter builds its
 * implementation once, on first call, under this object's lock.
 */
package com.bellabex.gamedns.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.renneza.dnschanger.database.resourcerecord.ResourceRecordDao;
import com.renneza.dnschanger.database.resourcerecord.ResourceRecordDao_Impl;
import com.bellabex.gamedns.database.app.AppDao;
import com.bellabex.gamedns.database.app.AppDao_Impl;
import com.bellabex.gamedns.database.applog.AppLogDao;
import com.bellabex.gamedns.database.applog.AppLogDao_Impl;
import com.bellabex.gamedns.database.rule.RuleDao;
import com.bellabex.gamedns.database.rule.RuleDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room finds this class by appending _Impl to the abstract database class name. The suppressions
 * cover the unchecked casts and deprecated Room calls below.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DatabaseChooser_Impl extends DatabaseChooser {
    // The DAO caches are volatile, so the unlocked first read in each getter sees a DAO fully
    // built by another thread, never a half-constructed one.
    private volatile RuleDao _ruleDao;

    private volatile AppDao _appDao;

    private volatile AppLogDao _appLogDao;

    private volatile ResourceRecordDao _resourceRecordDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // This is schema version 1. The two strings after the delegate are the identity hash
        // expected in room_master_table and a legacy hash RoomOpenHelper also accepts. A stored
        // hash matching neither makes opening the file fail.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // IF NOT EXISTS keeps each statement harmless if the table is already present.
                // Rule has one row per uid.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Rule` (`uid` INTEGER NOT NULL, `name` TEXT, `system` INTEGER NOT NULL, `log` INTEGER NOT NULL, `traffic` INTEGER NOT NULL, PRIMARY KEY(`uid`))");
                // App is keyed by packageName, matching its @PrimaryKey and equals/hashCode. uid
                // is a plain column, so several packages can share one.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `App` (`uid` INTEGER NOT NULL, `appName` TEXT, `packageName` TEXT NOT NULL, `firstInstall` INTEGER NOT NULL, `lastUpdate` INTEGER NOT NULL, `sha256` TEXT, PRIMARY KEY(`packageName`))");
                // With AUTOINCREMENT, SQLite never hands out an id that a deleted row once had, so
                // old ids are not reused.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `AppLog` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uid` INTEGER NOT NULL, `destination` TEXT, `isDomain` INTEGER NOT NULL, `enabled` INTEGER NOT NULL, `time` INTEGER NOT NULL, `connectedCount` INTEGER NOT NULL)");
                // AppLogConnection points at an AppLog through appLogId, but the table declares no
                // foreign key, so SQLite itself does not remove connections together with their
                // AppLog.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `AppLogConnection` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `appLogId` INTEGER NOT NULL, `time` INTEGER NOT NULL, `version` INTEGER NOT NULL, `ip` TEXT, `port` INTEGER NOT NULL)");
                // This index lets the connections of one log be found without scanning the table.
                // onValidateSchema expects it under exactly this name.
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_AppLogConnection_appLogId` ON `AppLogConnection` (`appLogId`)");
                // ResourceRecord is independent of the other tables; qname, aname and resource may
                // be null.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `ResourceRecord` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ttl` INTEGER NOT NULL, `time` INTEGER NOT NULL, `qname` TEXT, `aname` TEXT, `resource` TEXT)");
                // room_master_table holds the schema identity that Room reads back on later opens.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Row 42 is the fixed key Room reads. INSERT OR REPLACE lets a re-create after
                // dropAllTables overwrite the row instead of failing on it.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e0b97a701a7a533c05bf247a458dd5a2')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // This runs for a destructive migration. It drops every entity table but keeps
                // room_master_table, and RoomOpenHelper then calls createAllTables, which rebuilds
                // the tables and rewrites the hash.
                _db.execSQL("DROP TABLE IF EXISTS `Rule`");
                _db.execSQL("DROP TABLE IF EXISTS `App`");
                _db.execSQL("DROP TABLE IF EXISTS `AppLog`");
                _db.execSQL("DROP TABLE IF EXISTS `AppLogConnection`");
                _db.execSQL("DROP TABLE IF EXISTS `ResourceRecord`");
                // mCallbacks holds the callbacks added on the builder and may be null; each one is
                // told the data was wiped.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                // This runs only when the file is first created, after createAllTables, so a
                // callback can seed the new tables.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The open connection is stored for the base class and the invalidation tracker is
                // initialised on it, before any builder callback runs.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // Full-text-search sync triggers are dropped before migrations run.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // Each table's expected layout is built and compared with what TableInfo.read
                // finds in the file, and the first mismatch returns a failure showing both
                // layouts. Column takes name, affinity, NOT NULL, position in the primary key (0
                // if not in it) and default value.
                final HashMap<String, TableInfo.Column> _columnsRule = new HashMap<String, TableInfo.Column>(5);
                // Position 1 marks uid as the sole primary key column, matching PRIMARY KEY(uid)
                // in createAllTables.
                _columnsRule.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsRule.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsRule.put("system", new TableInfo.Column("system", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsRule.put("log", new TableInfo.Column("log", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsRule.put("traffic", new TableInfo.Column("traffic", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysRule = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesRule = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoRule = new TableInfo("Rule", _columnsRule, _foreignKeysRule, _indicesRule);
                final TableInfo _existingRule = TableInfo.read(_db, "Rule");
                // Changing a CREATE statement without the matching Column entries here, or the
                // other way round, makes this comparison fail.
                if (! _infoRule.equals(_existingRule)) {
                    // The message names the entity class, so a mismatch can be traced to the
                    // fields it came from.
                    return new RoomOpenHelper.ValidationResult(false, "Rule(com.bellabex.gamedns.database.rule.Rule).\n"
                            + " Expected:\n" + _infoRule + "\n"
                            + " Found:\n" + _existingRule);
                }
                final HashMap<String, TableInfo.Column> _columnsApp = new HashMap<String, TableInfo.Column>(6);
                _columnsApp.put("uid", new TableInfo.Column("uid", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsApp.put("appName", new TableInfo.Column("appName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                // packageName is App's key (position 1), while uid has position 0, so duplicate
                // uids are allowed.
                _columnsApp.put("packageName", new TableInfo.Column("packageName", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsApp.put("firstInstall", new TableInfo.Column("firstInstall", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsApp.put("lastUpdate", new TableInfo.Column("lastUpdate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                // sha256 is nullable in the table, although App starts it as an empty string.
                _columnsApp.put("sha256", new TableInfo.Column("sha256", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysApp = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesApp = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoApp = new TableInfo("App", _columnsApp, _foreignKeysApp, _indicesApp);
                final TableInfo _existingApp = TableInfo.read(_db, "App");
                if (! _infoApp.equals(_existingApp)) {
                    return new RoomOpenHelper.ValidationResult(false, "App(com.bellabex.gamedns.database.app.App).\n"
                            + " Expected:\n" + _infoApp + "\n"
                            + " Found:\n" + _existingApp);
                }
                final HashMap<String, TableInfo.Column> _columnsAppLog = new HashMap<String, TableInfo.Column>(7);
                // AUTOINCREMENT is not part of TableInfo, so only the primary key position is
                // compared for id.
                _columnsAppLog.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsAppLog.put("uid", new TableInfo.Column("uid", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsAppLog.put("destination", new TableInfo.Column("destination", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsAppLog.put("isDomain", new TableInfo.Column("isDomain", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsAppLog.put("enabled", new TableInfo.Column("enabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsAppLog.put("time", new TableInfo.Column("time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsAppLog.put("connectedCount", new TableInfo.Column("connectedCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysAppLog = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesAppLog = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoAppLog = new TableInfo("AppLog", _columnsAppLog, _foreignKeysAppLog, _indicesAppLog);
                final TableInfo _existingAppLog = TableInfo.read(_db, "AppLog");
                if (! _infoAppLog.equals(_existingAppLog)) {
                    return new RoomOpenHelper.ValidationResult(false, "AppLog(com.bellabex.gamedns.database.applog.AppLog).\n"
                            + " Expected:\n" + _infoAppLog + "\n"
                            + " Found:\n" + _existingAppLog);
                }
                final HashMap<String, TableInfo.Column> _columnsAppLogConnection = new HashMap<String, TableInfo.Column>(6);
                _columnsAppLogConnection.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsAppLogConnection.put("appLogId", new TableInfo.Column("appLogId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsAppLogConnection.put("time", new TableInfo.Column("time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsAppLogConnection.put("version", new TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsAppLogConnection.put("ip", new TableInfo.Column("ip", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsAppLogConnection.put("port", new TableInfo.Column("port", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysAppLogConnection = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesAppLogConnection = new HashSet<TableInfo.Index>(1);
                // The single index is expected as non-unique on appLogId alone; a missing or
                // differently named index in the file fails the check.
                _indicesAppLogConnection.add(new TableInfo.Index("index_AppLogConnection_appLogId", false, Arrays.asList("appLogId")));
                final TableInfo _infoAppLogConnection = new TableInfo("AppLogConnection", _columnsAppLogConnection, _foreignKeysAppLogConnection, _indicesAppLogConnection);
                final TableInfo _existingAppLogConnection = TableInfo.read(_db, "AppLogConnection");
                if (! _infoAppLogConnection.equals(_existingAppLogConnection)) {
                    return new RoomOpenHelper.ValidationResult(false, "AppLogConnection(com.bellabex.gamedns.database.applog.AppLogConnection).\n"
                            + " Expected:\n" + _infoAppLogConnection + "\n"
                            + " Found:\n" + _existingAppLogConnection);
                }
                final HashMap<String, TableInfo.Column> _columnsResourceRecord = new HashMap<String, TableInfo.Column>(6);
                _columnsResourceRecord.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsResourceRecord.put("ttl", new TableInfo.Column("ttl", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsResourceRecord.put("time", new TableInfo.Column("time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsResourceRecord.put("qname", new TableInfo.Column("qname", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsResourceRecord.put("aname", new TableInfo.Column("aname", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsResourceRecord.put("resource", new TableInfo.Column("resource", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysResourceRecord = new HashSet<TableInfo.ForeignKey>(0);
                // ResourceRecord has no index, so an index present only in the file makes the sets
                // differ and fails validation.
                final HashSet<TableInfo.Index> _indicesResourceRecord = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoResourceRecord = new TableInfo("ResourceRecord", _columnsResourceRecord, _foreignKeysResourceRecord, _indicesResourceRecord);
                final TableInfo _existingResourceRecord = TableInfo.read(_db, "ResourceRecord");
                if (! _infoResourceRecord.equals(_existingResourceRecord)) {
                    return new RoomOpenHelper.ValidationResult(false, "ResourceRecord(com.renneza.dnschanger.database.resourcerecord.ResourceRecord).\n"
                            + " Expected:\n" + _infoResourceRecord + "\n"
                            + " Found:\n" + _existingResourceRecord);
                }
                // All five tables matched, so Room goes on using the file.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "e0b97a701a7a533c05bf247a458dd5a2", "e11191e8a75f30d836cdf8d4859e5295");
        // The helper factory from the builder opens the file under the configured name, with the
        // callback above deciding create, upgrade and open behaviour.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Both maps are empty because there are no FTS shadow tables or views. Observers can
        // subscribe only to the listed table names.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Rule", "App", "AppLog", "AppLogConnection", "ResourceRecord");
    }

    @Override
    public void clearAllTables() {
        // This throws on the main thread unless the builder allowed main-thread queries, since the
        // deletes and VACUUM can block.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // The five deletes share one transaction, so an exception part-way skips
            // setTransactionSuccessful and rolls every table back.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `Rule`");
            _db.execSQL("DELETE FROM `App`");
            _db.execSQL("DELETE FROM `AppLog`");
            _db.execSQL("DELETE FROM `AppLogConnection`");
            _db.execSQL("DELETE FROM `ResourceRecord`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // After the transaction ends, a full WAL checkpoint moves changes into the main file.
            // VACUUM then shrinks it, skipped while an outer transaction is still open because
            // SQLite cannot vacuum inside one.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Maps each DAO interface to the type converters its implementation needs, so Room can
        // match them against the converters given to the builder.
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(RuleDao.class, RuleDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(AppDao.class, AppDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(AppLogDao.class, AppLogDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(ResourceRecordDao.class, ResourceRecordDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    public RuleDao ruleDao() {
        if (_ruleDao != null) {
            return _ruleDao;
        } else {
            synchronized (this) {
                // The check is repeated under the lock because another thread may have built the
                // DAO between the unlocked read and entering the block. Without it, two instances
                // could be handed out.
                if (_ruleDao == null) {
                    _ruleDao = new RuleDao_Impl(this);
                }
                return _ruleDao;
            }
        }
    }

    @Override
    public AppDao appDao() {
        // This uses the same pattern as ruleDao, and all four getters lock this one object, so
        // building one DAO briefly blocks the first call of the others.
        if (_appDao != null) {
            return _appDao;
        } else {
            synchronized (this) {
                if (_appDao == null) {
                    _appDao = new AppDao_Impl(this);
                }
                return _appDao;
            }
        }
    }

    @Override
    public AppLogDao appLogDao() {
        if (_appLogDao != null) {
            return _appLogDao;
        } else {
            synchronized (this) {
                if (_appLogDao == null) {
                    _appLogDao = new AppLogDao_Impl(this);
                }
                return _appLogDao;
            }
        }
    }

    @Override
    public ResourceRecordDao resourceRecordDao() {
        if (_resourceRecordDao != null) {
            return _resourceRecordDao;
        } else {
            synchronized (this) {
                if (_resourceRecordDao == null) {
                    _resourceRecordDao = new ResourceRecordDao_Impl(this);
                }
                return _resourceRecordDao;
            }
        }
    }
}
