/*
 * Room DAO over local_riding_log that reads every row or the row count, inserts one or many rows,
 * and deletes a row matched by its primary key. The calls are blocking, not suspend.
 */
package com.galmetia.smartwheel.model

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface LocalRidingLogDao {
    @Query("SELECT * FROM local_riding_log")
    fun getAll(): List<LocalRidingLog>

    @Query("SELECT count(*) FROM local_riding_log")
    fun getDatabaseRowCount(): Int

    @Insert
    fun insertAll(vararg logs: LocalRidingLog)

    @Insert
    fun insert(log: LocalRidingLog)

    @Delete
    fun delete(log: LocalRidingLog)
}
