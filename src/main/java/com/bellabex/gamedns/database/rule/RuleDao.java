/*
 * Room access to the Rule table. It reads one rule by uid, saves rules, lists the stored uids and
 * deletes rules by uid, and each call blocks until its query has run.
 */
package com.bellabex.gamedns.database.rule;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface RuleDao {
    /**
     * Returns null when no rule is stored for uid.
     */
    @Query("SELECT * FROM Rule WHERE uid = :uid LIMIT 1")
    Rule getRule(int uid);

    // REPLACE also saves changed rules.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Rule... rules);

    @Query("SELECT uid FROM Rule")
    List<Integer> getAllUIDs();

    /**
     * Rules whose uid is not in the list stay untouched.
     */
    @Query("DELETE FROM Rule WHERE uid IN (:uids)")
    void delete(Integer... uids);
}
