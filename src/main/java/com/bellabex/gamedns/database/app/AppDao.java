/*
 * Declares the Room queries for App rows: a lookup by package name that returns at most one row, a
 * batch insert that replaces on conflict, and deletes by a list of uids or by package name.
 */
package com.bellabex.gamedns.database.app;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface AppDao {
    @Query("SELECT * FROM App WHERE packageName = :packageName LIMIT 1")
    App getApp(String packageName);

    // REPLACE also saves changed apps.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(App... apps);

    @Query("DELETE FROM App WHERE uid IN (:uids)")
    void delete(Integer... uids);

    @Query("DELETE FROM App WHERE packageName = :packageName")
    void delete(String packageName);
}
