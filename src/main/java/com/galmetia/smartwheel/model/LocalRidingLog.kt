/*
 * Room entity for local_riding_log. An id of 0 lets Room generate the key on insert, and ridingLog
 * is the only column without a default.
 */
package com.galmetia.smartwheel.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "local_riding_log")
data class LocalRidingLog(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    @ColumnInfo(name = "log_length") val logLength: Int = 0,
    @ColumnInfo(name = "device_hash") val deviceHash: Int = 0,
    @ColumnInfo(name = "riding_log") val ridingLog: String
)
