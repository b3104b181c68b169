/*
 * Implements RuleDao on a RoomDatabase by binding Rule fields to SQL statements by hand. One
 * insertion adapter is built in the constructor and reused for every insert. Both writes run
 * inside a transaction. Both reads open a cursor, then close it and release the pooled query in
 * finally. Only uid, name, system, log and traffic reach the table, so every Rule read back has an
 * empty apps list and an unknown internet cache.
 */
package com.bellabex.gamedns.database.rule;

import android.database.Cursor;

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
public final class RuleDao_Impl implements RuleDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<Rule> __insertionAdapterOfRule;

    public RuleDao_Impl(RoomDatabase db) {
        this.__db = db;
        // Built once and reused by each insert. INSERT OR REPLACE matches the REPLACE conflict
        // strategy, so saving a rule whose uid already exists overwrites that row instead of
        // failing.
        this.__insertionAdapterOfRule = new EntityInsertionAdapter<Rule>(db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `Rule` (`uid`,`name`,`system`,`log`,`traffic`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Rule value) {
                // Bind indexes are 1-based and must follow the column list in createQuery: uid 1,
                // name 2, system 3, log 4, traffic 5.
                stmt.bindLong(1, value.uid);
                // A null name is stored as SQL NULL, and getRule reads it back as null.
                if (value.name == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.name);
                }
                final int _tmp;
                // Booleans are stored as integers, for example system true becomes 1. getRule
                // turns any non-zero value back into true.
                _tmp = value.system ? 1 : 0;
                stmt.bindLong(3, _tmp);
                final int _tmp_1;
                _tmp_1 = value.log ? 1 : 0;
                stmt.bindLong(4, _tmp_1);
                final int _tmp_2;
                _tmp_2 = value.traffic ? 1 : 0;
                stmt.bindLong(5, _tmp_2);
            }
        };
    }

    @Override
    public void insert(final Rule... rules) {
        // All the given rules are written in one transaction. If setTransactionSuccessful is not
        // reached, for example because a bind throws, endTransaction rolls every row back.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfRule.insert(rules);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(final Integer... uids) {
        __db.assertNotSuspendingTransaction();
        // One placeholder is added per uid, so three uids give "DELETE FROM Rule WHERE uid IN
        // (?,?,?)". Because of this the statement is compiled on each call rather than reused.
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM Rule WHERE uid IN (");
        final int _inputSize = uids.length;
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        for (Integer _item : uids) {
            // A null element binds NULL. A NULL in an IN list never equals a uid, so that element
            // deletes nothing.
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
    public Rule getRule(final int uid) {
        final String _sql = "SELECT * FROM Rule WHERE uid = ? LIMIT 1";
        // The query comes from a pool sized for one argument. It goes back to the pool through
        // release in finally.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, uid);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Columns are looked up by name, so the read fails with an exception if the table
            // lacks one of them.
            final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfSystem = CursorUtil.getColumnIndexOrThrow(_cursor, "system");
            final int _cursorIndexOfLog = CursorUtil.getColumnIndexOrThrow(_cursor, "log");
            final int _cursorIndexOfTraffic = CursorUtil.getColumnIndexOrThrow(_cursor, "traffic");
            final Rule _result;
            // With no matching row the result is null, and callers must check for it before use.
            if (_cursor.moveToFirst()) {
                final int _tmpUid;
                _tmpUid = _cursor.getInt(_cursorIndexOfUid);
                final String _tmpName;
                _tmpName = _cursor.getString(_cursorIndexOfName);
                final boolean _tmpSystem;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfSystem);
                _tmpSystem = _tmp != 0;
                final boolean _tmpLog;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfLog);
                _tmpLog = _tmp_1 != 0;
                final boolean _tmpTraffic;
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfTraffic);
                _tmpTraffic = _tmp_2 != 0;
                // The stored columns alone build the Rule. Its apps list starts empty, so
                // getPackage needs apps to be added first.
                _result = new Rule(_tmpUid, _tmpName, _tmpSystem, _tmpLog, _tmpTraffic);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // Runs on success and on exception, so the cursor and the pooled query are never left
            // open.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<Integer> getAllUIDs() {
        final String _sql = "SELECT uid FROM Rule";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Sized to the row count. The query has no ORDER BY, so the order of the uids is
            // whatever SQLite returns.
            final List<Integer> _result = new ArrayList<Integer>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Integer _item;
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

    // No type converters are needed, because every stored column is an int, a String or a boolean.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
