/*
 * Room access to resource records: insert, expiry and address-to-name lookup.
 */
package com.renneza.dnschanger.database.resourcerecord;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;

@Dao
public interface ResourceRecordDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(ResourceRecord... resourceRecord);

    /**
     * time is in milliseconds and ttl in seconds: a record stored at 5000 with ttl 2 is removed
     * once time exceeds 7000.
     */
    @Query("DELETE FROM ResourceRecord WHERE time + ttl * 1000 < :time")
    void clean(long time);

    @Transaction
    @Query("SELECT qname FROM ResourceRecord WHERE resource = :address LIMIT 1")
    String getDNS(String address);
}
