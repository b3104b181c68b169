/*
 * Carries out each AppLogDao call on a RoomDatabase. AppLog and AppLogConnection rows go in
 * through two insertion adapters that turn an id of 0 into a freshly assigned id. The deletes take
 * ids or uids and build an IN list of that length, and the single reads map one cursor row. Both
 * page reads share one transaction body: it reads the AppLog rows, collects their ids, fetches the
 * matching connections in chunks that fit the bind-parameter limit, and pairs each log with its
 * list. Writes commit only after their statement succeeds, and reads close their cursor and
 * release their query in a finally block.
 */
package com.bellabex.gamedns.database.applog;

import android.database.Cursor;

import androidx.collection.LongSparseArray;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppLogDao_Impl implements AppLogDao {
    // The database every statement here runs on; its transactions bracket every write and the page
    // reads.
    private final RoomDatabase __db;

    // Writes an AppLog with INSERT OR REPLACE, used by insert(AppLog) to both add a log and update
    // one.
    private final EntityInsertionAdapter<AppLog> __insertionAdapterOfAppLog;

    // Writes an AppLogConnection with INSERT OR ABORT, so it only adds rows.
    private final EntityInsertionAdapter<AppLogConnection> __insertionAdapterOfAppLogConnection;

    public AppLogDao_Impl(RoomDatabase db) {
        this.__db = db;
        this.__insertionAdapterOfAppLog = new EntityInsertionAdapter<AppLog>(db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL so that SQLite assigns a new id, while a
                // nonzero id already in the table makes OR REPLACE delete that row and write this
                // one under the same id.
                return "INSERT OR REPLACE INTO `AppLog` (`id`,`uid`,`destination`,`isDomain`,`enabled`,`time`,`connectedCount`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, AppLog value) {
                stmt.bindLong(1, value.id);
                stmt.bindLong(2, value.uid);
                if (value.destination == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.destination);
                }
                final int _tmp;
                // Booleans are stored as 1 or 0, which getAppLog and __queryAppConnections read
                // back with != 0.
                _tmp = value.isDomain ? 1 : 0;
                stmt.bindLong(4, _tmp);
                final int _tmp_1;
                _tmp_1 = value.enabled ? 1 : 0;
                stmt.bindLong(5, _tmp_1);
                stmt.bindLong(6, value.time);
                stmt.bindLong(7, value.connectedCount);
            }
        };
        this.__insertionAdapterOfAppLogConnection = new EntityInsertionAdapter<AppLogConnection>(db) {
            @Override
            public String createQuery() {
                // With OR ABORT, a nonzero id that already exists throws instead of replacing, and
                // the transaction in insert rolls back; an id of 0 gets a fresh id, as with
                // AppLog.
                return "INSERT OR ABORT INTO `AppLogConnection` (`id`,`appLogId`,`time`,`version`,`ip`,`port`) VALUES (nullif(?, 0),?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, AppLogConnection value) {
                // An id of 0 is bound as it stands and becomes NULL only inside the SQL through
                // nullif.
                stmt.bindLong(1, value.id);
                stmt.bindLong(2, value.appLogId);
                stmt.bindLong(3, value.time);
                stmt.bindLong(4, value.version);
                if (value.ip == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.ip);
                }
                stmt.bindLong(6, value.port);
            }
        };
    }

    @Override
    public long insert(final AppLog appLog) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Returns the row id of the written row: the new id for a log inserted with id 0, or
            // the log's own id when it replaced a row. AppLogConnection.appLogId must hold this
            // value for the connection to be listed under the log.
            long _result = __insertionAdapterOfAppLog.insertAndReturnId(appLog);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void insert(final AppLogConnection appLogConnection) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // The insert and the commit share one transaction, so a failed insert leaves no row
            // behind.
            __insertionAdapterOfAppLogConnection.insert(appLogConnection);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteLog(final Long... ids) {
        __db.assertNotSuspendingTransaction();
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM AppLog WHERE id IN (");
        final int _inputSize = ids.length;
        // One ? per id; two ids give DELETE FROM AppLog WHERE id IN (?,?).
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        // Each id binds at the next index from 1; a null id binds NULL and matches no row.
        for (Long _item : ids) {
            if (_item == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindLong(_argIndex, _item);
            }
            _argIndex++;
        }
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteConnection(final Long... ids) {
        __db.assertNotSuspendingTransaction();
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // Matches connections by appLogId, so calling it with the ids given to deleteLog clears
        // the connections of exactly those logs, in either order.
        _stringBuilder.append("DELETE FROM AppLogConnection WHERE appLogId IN (");
        final int _inputSize = ids.length;
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        for (Long _item : ids) {
            if (_item == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindLong(_argIndex, _item);
            }
            _argIndex++;
        }
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteLog(final Integer... uids) {
        __db.assertNotSuspendingTransaction();
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM AppLog WHERE uid IN (");
        final int _inputSize = uids.length;
        // One ? per uid, built the same way as for ids.
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        // A null uid binds NULL and removes nothing.
        for (Integer _item : uids) {
            if (_item == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindLong(_argIndex, _item);
            }
            _argIndex++;
        }
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteConnection(final Integer... uids) {
        __db.assertNotSuspendingTransaction();
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM AppLogConnection WHERE appLogId IN (SELECT id FROM AppLog WHERE uid IN (");
        final int _inputSize = uids.length;
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        // The nested SELECT needs its own closing parenthesis, so two are appended after the
        // placeholders.
        _stringBuilder.append("))");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        // The uids bind into the subquery, which reads AppLog at run time to find the matching log
        // ids.
        for (Integer _item : uids) {
            if (_item == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindLong(_argIndex, _item);
            }
            _argIndex++;
        }
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public AppLog getAppLog(final String destination, final int uid, final boolean enabled) {
        final String _sql = "SELECT * FROM AppLog WHERE destination = ? AND uid = ? AND enabled = ? ORDER BY time DESC LIMIT 1";
        // Three arguments, bound in their SQL order: destination, uid, enabled.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
        int _argIndex = 1;
        if (destination == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, destination);
        }
        _argIndex = 2;
        _statement.bindLong(_argIndex, uid);
        _argIndex = 3;
        final int _tmp;
        // enabled is compared as 1 or 0, the form the insertion adapter writes.
        _tmp = enabled ? 1 : 0;
        _statement.bindLong(_argIndex, _tmp);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            final int _cursorIndexOfDestination = CursorUtil.getColumnIndexOrThrow(_cursor, "destination");
            final int _cursorIndexOfIsDomain = CursorUtil.getColumnIndexOrThrow(_cursor, "isDomain");
            final int _cursorIndexOfEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "enabled");
            final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
            final int _cursorIndexOfConnectedCount = CursorUtil.getColumnIndexOrThrow(_cursor, "connectedCount");
            final AppLog _result;
            // ORDER BY time DESC LIMIT 1 makes the first row the newest matching log; the method
            // returns null when the uid has no log for that destination with that enabled state.
            if (_cursor.moveToFirst()) {
                // Built with the no-argument constructor and filled field by field, id included,
                // so inserting this object again replaces the same row.
                _result = new AppLog();
                _result.id = _cursor.getLong(_cursorIndexOfId);
                _result.uid = _cursor.getInt(_cursorIndexOfUid);
                _result.destination = _cursor.getString(_cursorIndexOfDestination);
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfIsDomain);
                _result.isDomain = _tmp_1 != 0;
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfEnabled);
                _result.enabled = _tmp_2 != 0;
                _result.time = _cursor.getLong(_cursorIndexOfTime);
                _result.connectedCount = _cursor.getInt(_cursorIndexOfConnectedCount);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<AppConnection> getAppConnections(final int uid, final int offset, final long from, final long to, final int limit) {
        // id DESC breaks ties between logs with the same time, so pages taken with growing offsets
        // neither repeat nor skip rows as long as the table does not change between calls.
        final String _sql = "SELECT * FROM AppLog WHERE uid = ? AND time >= ? AND time < ? ORDER BY time DESC, id DESC LIMIT ? OFFSET ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, uid);
        _argIndex = 2;
        _statement.bindLong(_argIndex, from);
        _argIndex = 3;
        _statement.bindLong(_argIndex, to);
        _argIndex = 4;
        // LIMIT binds before OFFSET because that is their order in the SQL, the reverse of the
        // parameter list; offset 20 with limit 10 yields the 21st to 30th newest logs in the
        // range.
        _statement.bindLong(_argIndex, limit);
        _argIndex = 5;
        _statement.bindLong(_argIndex, offset);
        // The shared body runs the query and releases the statement.
        return __queryAppConnections(_statement);
    }

    @Override
    public List<AppConnection> getAppConnections(final int offset, final long from, final long to, final int limit) {
        // The same page query as the uid version, across every uid.
        final String _sql = "SELECT * FROM AppLog WHERE time >= ? AND time < ? ORDER BY time DESC, id DESC LIMIT ? OFFSET ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, from);
        _argIndex = 2;
        _statement.bindLong(_argIndex, to);
        _argIndex = 3;
        _statement.bindLong(_argIndex, limit);
        _argIndex = 4;
        _statement.bindLong(_argIndex, offset);
        return __queryAppConnections(_statement);
    }

    /**
     * The @Transaction body both getAppConnections share: reads the AppLog rows, then fills each
     * one's connections from one query keyed by the log ids.
     */
    private List<AppConnection> __queryAppConnections(final RoomSQLiteQuery _statement) {
        __db.assertNotSuspendingTransaction();
        // The log rows and their connections are read in one transaction, so both queries see the
        // same data.
        __db.beginTransaction();
        try {
            final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
            try {
                final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
                final int _cursorIndexOfDestination = CursorUtil.getColumnIndexOrThrow(_cursor, "destination");
                final int _cursorIndexOfIsDomain = CursorUtil.getColumnIndexOrThrow(_cursor, "isDomain");
                final int _cursorIndexOfEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "enabled");
                final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
                final int _cursorIndexOfConnectedCount = CursorUtil.getColumnIndexOrThrow(_cursor, "connectedCount");
                // Maps each log id to the list its connections will be added to.
                final LongSparseArray<ArrayList<AppLogConnection>> _collectionAppLogConnections = new LongSparseArray<ArrayList<AppLogConnection>>();
                // The first pass only collects ids, with one empty list per distinct id.
                while (_cursor.moveToNext()) {
                    final long _tmpKey = _cursor.getLong(_cursorIndexOfId);
                    ArrayList<AppLogConnection> _tmpAppLogConnectionsCollection = _collectionAppLogConnections.get(_tmpKey);
                    if (_tmpAppLogConnectionsCollection == null) {
                        _tmpAppLogConnectionsCollection = new ArrayList<AppLogConnection>();
                        _collectionAppLogConnections.put(_tmpKey, _tmpAppLogConnectionsCollection);
                    }
                }
                // Rewinds to before the first row, so the second pass reads every row again.
                _cursor.moveToPosition(-1);
                // Fills the lists in place; the map holds the same list objects that the second
                // pass picks up by id.
                __fetchRelationshipAppLogConnectionAscomBellabexGamednsDatabaseApplogAppLogConnection(_collectionAppLogConnections);
                final List<AppConnection> _result = new ArrayList<AppConnection>(_cursor.getCount());
                while (_cursor.moveToNext()) {
                    final AppConnection _item;
                    final AppLog _tmpAppLog;
                    // appLog is left null only when every column of the row is NULL; otherwise
                    // each column is copied.
                    if (! (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfUid) && _cursor.isNull(_cursorIndexOfDestination) && _cursor.isNull(_cursorIndexOfIsDomain) && _cursor.isNull(_cursorIndexOfEnabled) && _cursor.isNull(_cursorIndexOfTime) && _cursor.isNull(_cursorIndexOfConnectedCount))) {
                        _tmpAppLog = new AppLog();
                        _tmpAppLog.id = _cursor.getLong(_cursorIndexOfId);
                        _tmpAppLog.uid = _cursor.getInt(_cursorIndexOfUid);
                        _tmpAppLog.destination = _cursor.getString(_cursorIndexOfDestination);
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfIsDomain);
                        _tmpAppLog.isDomain = _tmp != 0;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfEnabled);
                        _tmpAppLog.enabled = _tmp_1 != 0;
                        _tmpAppLog.time = _cursor.getLong(_cursorIndexOfTime);
                        _tmpAppLog.connectedCount = _cursor.getInt(_cursorIndexOfConnectedCount);
                    } else {
                        _tmpAppLog = null;
                    }
                    ArrayList<AppLogConnection> _tmpAppLogConnectionsCollection_1 = null;
                    final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfId);
                    // A log without connections still gets the empty list from the first pass; the
                    // new-list fallback covers an id missing from the map.
                    _tmpAppLogConnectionsCollection_1 = _collectionAppLogConnections.get(_tmpKey_1);
                    if (_tmpAppLogConnectionsCollection_1 == null) {
                        _tmpAppLogConnectionsCollection_1 = new ArrayList<AppLogConnection>();
                    }
                    _item = new AppConnection();
                    _item.appLog = _tmpAppLog;
                    // The list order is the fetch query's row order, which has no ORDER BY;
                    // AppConnection's getters scan the whole list, so they do not rely on it.
                    _item.appLogConnections = _tmpAppLogConnectionsCollection_1;
                    _result.add(_item);
                }
                // Marks the transaction successful only after every row is built; if anything
                // before this throws, endTransaction ends the transaction without it.
                __db.setTransactionSuccessful();
                return _result;
            } finally {
                _cursor.close();
                // Releases the query inside the transaction; endTransaction still runs in the
                // outer finally if closing fails.
                _statement.release();
            }
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public int getConnectionCount(final String destination, final long since, final boolean enabled) {
        // The subquery collects the ids of all logs with that destination and enabled state,
        // across every uid, and COUNT adds up their connections with time at or after since.
        final String _sql = "SELECT COUNT(*) FROM AppLogConnection WHERE time >= ? AND appLogId IN (SELECT id FROM AppLog WHERE destination = ? AND enabled = ?)";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
        int _argIndex = 1;
        // since binds first because the SQL names time before destination and enabled, unlike the
        // parameter order.
        _statement.bindLong(_argIndex, since);
        _argIndex = 2;
        if (destination == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, destination);
        }
        _argIndex = 3;
        final int _tmp;
        _tmp = enabled ? 1 : 0;
        _statement.bindLong(_argIndex, _tmp);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _result;
            // COUNT(*) returns one row holding 0 even when nothing matches, so the else branch
            // only guards an empty cursor.
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<Integer> getApps(final String destination) {
        // DISTINCT returns each uid once, however many logs it has for the destination.
        final String _sql = "SELECT DISTINCT uid FROM AppLog WHERE destination = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (destination == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, destination);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final List<Integer> _result = new ArrayList<Integer>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Integer _item;
                // A NULL uid is added as a null element instead of being read as a number.
                if (_cursor.isNull(0)) {
                    _item = null;
                } else {
                    _item = _cursor.getInt(0);
                }
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    // Adds each AppLogConnection whose appLogId is a key of _map to that key's list. Key sets
    // larger than the bind-parameter limit are split into chunks and handled by recursion, and the
    // lists of keys that have no connections stay empty.
    private void __fetchRelationshipAppLogConnectionAscomBellabexGamednsDatabaseApplogAppLogConnection(final LongSparseArray<ArrayList<AppLogConnection>> _map) {
        // No ids means no query; an empty page leaves nothing to fill.
        if (_map.isEmpty()) {
            return;
        }
        // check if the size is too big, if so divide;
        if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
            // The inner maps share the list objects of _map, so filling a chunk fills the caller's
            // lists; with a limit of L and 2L + 3 keys, the loop recurses with L keys, then L
            // keys, then the last 3 after the loop.
            LongSparseArray<ArrayList<AppLogConnection>> _tmpInnerMap = new LongSparseArray<ArrayList<AppLogConnection>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
            int _tmpIndex = 0;
            int _mapIndex = 0;
            final int _limit = _map.size();
            while (_mapIndex < _limit) {
                _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
                _mapIndex++;
                _tmpIndex++;
                if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
                    __fetchRelationshipAppLogConnectionAscomBellabexGamednsDatabaseApplogAppLogConnection(_tmpInnerMap);
                    _tmpInnerMap = new LongSparseArray<ArrayList<AppLogConnection>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
                    _tmpIndex = 0;
                }
            }
            // Handles the remainder that did not fill a whole chunk.
            if (_tmpIndex > 0) {
                __fetchRelationshipAppLogConnectionAscomBellabexGamednsDatabaseApplogAppLogConnection(_tmpInnerMap);
            }
            return;
        }
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT `id`,`appLogId`,`time`,`version`,`ip`,`port` FROM `AppLogConnection` WHERE `appLogId` IN (");
        final int _inputSize = _map.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // One argument per key and none for anything else.
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        // Keys are bound in the map's index order, one per placeholder.
        for (int i = 0; i < _map.size(); i++) {
            long _item = _map.keyAt(i);
            _stmt.bindLong(_argIndex, _item);
            _argIndex++;
        }
        final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
        try {
            // If the result has no appLogId column, no row can be matched, so the lists stay as
            // they are.
            final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "appLogId");
            if (_itemKeyIndex == -1) {
                return;
            }
            // The positions follow the column list of the SELECT above, so they are fixed instead
            // of looked up.
            final int _cursorIndexOfId = 0;
            final int _cursorIndexOfAppLogId = 1;
            final int _cursorIndexOfTime = 2;
            final int _cursorIndexOfVersion = 3;
            final int _cursorIndexOfIp = 4;
            final int _cursorIndexOfPort = 5;
            while (_cursor.moveToNext()) {
                final long _tmpKey = _cursor.getLong(_itemKeyIndex);
                ArrayList<AppLogConnection> _tmpRelation = _map.get(_tmpKey);
                // Skips a row whose appLogId is not a key of this map.
                if (_tmpRelation != null) {
                    final AppLogConnection _item_1;
                    _item_1 = new AppLogConnection();
                    _item_1.id = _cursor.getLong(_cursorIndexOfId);
                    _item_1.appLogId = _cursor.getLong(_cursorIndexOfAppLogId);
                    _item_1.time = _cursor.getLong(_cursorIndexOfTime);
                    _item_1.version = _cursor.getInt(_cursorIndexOfVersion);
                    _item_1.ip = _cursor.getString(_cursorIndexOfIp);
                    _item_1.port = _cursor.getInt(_cursorIndexOfPort);
                    _tmpRelation.add(_item_1);
                }
            }
        } finally {
            _cursor.close();
            _stmt.release();
        }
    }

    // No column needs a type converter: every field here is bound or read as an integer, a boolean
    // stored as 1 or 0, or a String.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
