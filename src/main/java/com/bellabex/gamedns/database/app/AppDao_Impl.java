/*
 * Carries out each AppDao call on a RoomDatabase with SQLite statements. Inserts go through an
 * insertion adapter that binds an App's six columns in table order. The package-name delete reuses
 * one shared compiled statement, while the uid delete builds its SQL on each call to fit the
 * number of uids. The lookup maps the first cursor row back into an App. Every write runs in its
 * own transaction that commits only after the statement succeeds, and every read closes its cursor
 * and releases its query object in a finally block.
 */
package com.bellabex.gamedns.database.app;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDao_Impl implements AppDao {
    // The database that every statement is compiled and run on; its transaction methods bracket
    // each write below.
    private final RoomDatabase __db;

    // Holds the INSERT OR REPLACE statement and binds one App per row; insert passes it the whole
    // array.
    private final EntityInsertionAdapter<App> __insertionAdapterOfApp;

    // One compiled DELETE by package name, lent out by acquire and handed back by release, so it
    // is not compiled again for each call.
    private final SharedSQLiteStatement __preparedStmtOfDelete;

    public AppDao_Impl(RoomDatabase db) {
        this.__db = db;
        this.__insertionAdapterOfApp = new EntityInsertionAdapter<App>(db) {
            @Override
            public String createQuery() {
                // The column order fixes the bind indexes below: 1 uid, 2 appName, 3 packageName,
                // 4 firstInstall, 5 lastUpdate, 6 sha256.
                return "INSERT OR REPLACE INTO `App` (`uid`,`appName`,`packageName`,`firstInstall`,`lastUpdate`,`sha256`) VALUES (?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, App value) {
                // uid, firstInstall and lastUpdate are primitives and bind directly; only the
                // three String fields need a null branch.
                stmt.bindLong(1, value.uid);
                if (value.appName == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.appName);
                }
                if (value.packageName == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.packageName);
                }
                stmt.bindLong(4, value.firstInstall);
                stmt.bindLong(5, value.lastUpdate);
                if (value.sha256 == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.sha256);
                }
            }
        };
        this.__preparedStmtOfDelete = new SharedSQLiteStatement(db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM App WHERE packageName = ?";
                return _query;
            }
        };
    }

    @Override
    public void insert(final App... apps) {
        // Throws if the caller is inside a suspending transaction.
        __db.assertNotSuspendingTransaction();
        // All apps share one transaction, so an exception on any row skips
        // setTransactionSuccessful, and endTransaction then rolls back the whole batch.
        __db.beginTransaction();
        try {
            __insertionAdapterOfApp.insert(apps);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(final String packageName) {
        __db.assertNotSuspendingTransaction();
        // Borrows the cached statement; it must go back through release, which the finally block
        // does even when the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
        int _argIndex = 1;
        // A null packageName binds NULL, and packageName = NULL matches no row, so nothing is
        // deleted.
        if (packageName == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, packageName);
        }
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            // Runs after endTransaction, so the statement is returned whether the delete committed
            // or rolled back.
            __preparedStmtOfDelete.release(_stmt);
        }
    }

    @Override
    public void delete(final Integer... uids) {
        __db.assertNotSuspendingTransaction();
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM App WHERE uid IN (");
        final int _inputSize = uids.length;
        // The IN list gets one ? per uid, so the SQL text and its statement are built on every
        // call; three uids give DELETE FROM App WHERE uid IN (?,?,?).
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        // Binds in array order from index 1 to match the placeholders; a null element binds NULL,
        // which no uid equals.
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
    public App getApp(final String packageName) {
        final String _sql = "SELECT * FROM App WHERE packageName = ? LIMIT 1";
        // Takes a query object sized for one argument from Room's shared pool; release in the
        // finally block returns it.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (packageName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, packageName);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Looks columns up by name and throws if one is missing, so a table without a column
            // fails here instead of returning wrong data.
            final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            final int _cursorIndexOfAppName = CursorUtil.getColumnIndexOrThrow(_cursor, "appName");
            final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
            final int _cursorIndexOfFirstInstall = CursorUtil.getColumnIndexOrThrow(_cursor, "firstInstall");
            final int _cursorIndexOfLastUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdate");
            final int _cursorIndexOfSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "sha256");
            final App _result;
            // An empty cursor means no App has that package name, and the method returns null.
            if (_cursor.moveToFirst()) {
                final int _tmpUid;
                _tmpUid = _cursor.getInt(_cursorIndexOfUid);
                final String _tmpAppName;
                _tmpAppName = _cursor.getString(_cursorIndexOfAppName);
                final String _tmpPackageName;
                _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
                final long _tmpFirstInstall;
                _tmpFirstInstall = _cursor.getLong(_cursorIndexOfFirstInstall);
                final long _tmpLastUpdate;
                _tmpLastUpdate = _cursor.getLong(_cursorIndexOfLastUpdate);
                // The constructor takes five of the six columns, so sha256 is set on the built
                // object afterwards.
                _result = new App(_tmpUid, _tmpAppName, _tmpPackageName, _tmpFirstInstall, _tmpLastUpdate);
                _result.sha256 = _cursor.getString(_cursorIndexOfSha256);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    // No column needs a type converter, because every App field bound or read here is an int, a
    // long or a String.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
