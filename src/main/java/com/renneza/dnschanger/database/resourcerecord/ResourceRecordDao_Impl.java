/*
 * Room access object for ResourceRecord rows, with three operations. It inserts or replaces
 * records in one transaction, deletes expired records relative to a given time, and looks up the
 * query name that produced a given resource value. Every operation runs inside a transaction on
 * the shared RoomDatabase and returns its statement or cursor in a finally block.
 */
package com.renneza.dnschanger.database.resourcerecord;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ResourceRecordDao_Impl implements ResourceRecordDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<ResourceRecord> __insertionAdapterOfResourceRecord;

    private final SharedSQLiteStatement __preparedStmtOfClean;

    public ResourceRecordDao_Impl(RoomDatabase db) {
        this.__db = db;
        this.__insertionAdapterOfResourceRecord = new EntityInsertionAdapter<ResourceRecord>(db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a new id. A nonzero
                // id that already exists replaces that row.
                return "INSERT OR REPLACE INTO `ResourceRecord` (`id`,`ttl`,`time`,`qname`,`aname`,`resource`) VALUES (nullif(?, 0),?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ResourceRecord value) {
                // Parameter indexes follow the column list: 1 id, 2 ttl, 3 time, then qname, aname
                // and resource, with nulls bound explicitly.
                stmt.bindLong(1, value.id);
                stmt.bindLong(2, value.TTL);
                stmt.bindLong(3, value.Time);
                if (value.QName == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.QName);
                }
                if (value.AName == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.AName);
                }
                if (value.Resource == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.Resource);
                }
            }
        };
        this.__preparedStmtOfClean = new SharedSQLiteStatement(db) {
            @Override
            public String createQuery() {
                // Deletes rows whose expiry is strictly before the argument. Example: time 10000
                // and ttl 60 expire at 70000, so clean(70001) removes the row and clean(70000)
                // keeps it. At exactly 70000, ResourceRecord.valid also reports false.
                final String _query = "DELETE FROM ResourceRecord WHERE time + ttl * 1000 < ?";
                return _query;
            }
        };
    }

    @Override
    public void insert(final ResourceRecord... resourceRecord) {
        __db.assertNotSuspendingTransaction();
        // The whole varargs batch is one transaction: if any insert throws, endTransaction runs
        // without success having been set and none of the rows persist.
        __db.beginTransaction();
        try {
            __insertionAdapterOfResourceRecord.insert(resourceRecord);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void clean(final long time) {
        __db.assertNotSuspendingTransaction();
        // The shared statement is acquired here and released in the finally block, so later calls
        // can reuse it.
        final SupportSQLiteStatement _stmt = __preparedStmtOfClean.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, time);
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfClean.release(_stmt);
        }
    }

    @Override
    public String getDNS(final String address) {
        // Reverse lookup from an answer value to the query name. With no ORDER BY, LIMIT 1 returns
        // whichever matching row SQLite meets first.
        final String _sql = "SELECT qname FROM ResourceRecord WHERE resource = ? LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (address == null) {
            // A null address binds NULL. Since resource = NULL never matches in SQL, the method
            // then returns null.
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, address);
        }
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
            try {
                final String _result;
                // An empty result and a NULL qname both yield null.
                if (_cursor.moveToFirst()) {
                    if (_cursor.isNull(0)) {
                        _result = null;
                    } else {
                        _result = _cursor.getString(0);
                    }
                } else {
                    _result = null;
                }
                __db.setTransactionSuccessful();
                return _result;
            } finally {
                _cursor.close();
                _statement.release();
            }
        } finally {
            __db.endTransaction();
        }
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
