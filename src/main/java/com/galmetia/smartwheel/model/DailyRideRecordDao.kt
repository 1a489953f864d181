/*
 * Room queries over daily_ride_record. All of them suspend except nukeTable, which runs on the
 * caller's thread.
 */
package com.galmetia.smartwheel.model

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.galmetia.smartwheel.data.entities.DailyRideRecord

@Dao
interface DailyRideRecordDao {
    @Query("SELECT * FROM daily_ride_record")
    suspend fun getAll(): List<DailyRideRecord>

    @Query("SELECT count(*) FROM daily_ride_record")
    suspend fun getDatabaseRowCount(): Int

    /**
     * Skips rows whose battery_consumption isn't positive and returns up to seven, newest
     * timestamp first.
     */
    @Query("SELECT * FROM daily_ride_record WHERE battery_consumption > 0 ORDER BY timestamp DESC LIMIT 7")
    suspend fun loadLastSevenRides(): List<DailyRideRecord>

    /**
     * BETWEEN includes both ends, so rows stamped exactly start or end match.
     */
    @Query("SELECT * FROM daily_ride_record WHERE timestamp BETWEEN :start AND :end")
    suspend fun loadRecordsBetween(start: Long, end: Long): List<DailyRideRecord>

    /**
     * A record whose key already exists replaces the stored row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(vararg records: DailyRideRecord)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(record: DailyRideRecord)

    @Delete
    suspend fun delete(record: DailyRideRecord)

    @Query("DELETE FROM daily_ride_record")
    fun nukeTable()
}
