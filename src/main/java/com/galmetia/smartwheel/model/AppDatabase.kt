/*
 * Room database that stores ride logs and daily ride records. getDatabase gives one instance for
 * the whole process, and its DAOs run all queries.
 */
package com.galmetia.smartwheel.model

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.galmetia.smartwheel.data.entities.DailyRideRecord

@Database(entities = [LocalRidingLog::class, DailyRideRecord::class], version = 4, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {

    abstract fun dailyRideRecordDao(): DailyRideRecordDao

    abstract fun localRidingLogDao(): LocalRidingLogDao

    companion object {

        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase {
            // The volatile field is read again inside the lock, so two first calls made at the
            // same time still build only one database.
            return INSTANCE ?: synchronized(AppDatabase::class) {
                // The application context keeps no Activity alive. A version change with no
                // migration drops and recreates the tables, and all stored rows are lost.
                INSTANCE ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "smart_wheel_x.db")
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { INSTANCE = it }
            }
        }
    }
}
