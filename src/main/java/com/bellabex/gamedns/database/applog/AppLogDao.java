package com.bellabex.gamedns.database.applog;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;

import java.util.List;

/**
 * Long... arguments are AppLog ids, Integer... arguments are uids.
 */
@Dao
public interface AppLogDao {
    @Query("SELECT * FROM AppLog WHERE destination = :destination AND uid = :uid AND enabled = :enabled ORDER BY time DESC LIMIT 1")
    AppLog getAppLog(String destination, int uid, boolean enabled);

    // REPLACE with an existing id updates that row.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(AppLog appLog);

    @Insert
    void insert(AppLogConnection appLogConnection);

    // The newest first, limit rows from offset, time from inclusive and to exclusive.
    @Transaction
    @Query("SELECT * FROM AppLog WHERE uid = :uid AND time >= :from AND time < :to ORDER BY time DESC, id DESC LIMIT :limit OFFSET :offset")
    List<AppConnection> getAppConnections(int uid, int offset, long from, long to, int limit);

    @Transaction
    @Query("SELECT * FROM AppLog WHERE time >= :from AND time < :to ORDER BY time DESC, id DESC LIMIT :limit OFFSET :offset")
    List<AppConnection> getAppConnections(int offset, long from, long to, int limit);

    // The connections to the destination made at or after since.
    @Query("SELECT COUNT(*) FROM AppLogConnection WHERE time >= :since AND appLogId IN (SELECT id FROM AppLog WHERE destination = :destination AND enabled = :enabled)")
    int getConnectionCount(String destination, long since, boolean enabled);

    @Query("SELECT DISTINCT uid FROM AppLog WHERE destination = :destination")
    List<Integer> getApps(String destination);

    @Query("DELETE FROM AppLog WHERE id IN (:ids)")
    void deleteLog(Long... ids);

    @Query("DELETE FROM AppLogConnection WHERE appLogId IN (:ids)")
    void deleteConnection(Long... ids);

    @Query("DELETE FROM AppLog WHERE uid IN (:uids)")
    void deleteLog(Integer... uids);

    // Needs the logs, so it runs before deleteLog of the same uids.
    @Query("DELETE FROM AppLogConnection WHERE appLogId IN (SELECT id FROM AppLog WHERE uid IN (:uids))")
    void deleteConnection(Integer... uids);
}
