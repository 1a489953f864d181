/*
 * Implements the Room database for two tables, local_riding_log and daily_ride_record.
 * createOpenHelper gives RoomOpenHelper a delegate at schema version 4 that creates, drops and
 * validates those tables and forwards create, open and destructive-migration events to registered
 * callbacks. createInvalidationTracker registers the same two tables for change tracking.
 * clearAllTables empties both, and the two DAO accessors each create their DAO lazily once. The
 * table names and column definitions must stay identical across the create statements, the
 * validation, the tracker and the clear method.
 */
package com.galmetia.smartwheel.model;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Volatile so the unlocked null check in localRidingLogDao sees a DAO fully published by another
  // thread.
  private volatile LocalRidingLogDao _localRidingLogDao;

  private volatile DailyRideRecordDao _dailyRideRecordDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The first string passed after this delegate is the same literal that createAllTables writes
    // into room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Every column here must match its TableInfo.Column entry in onValidateSchema, or opening
        // the database reports a validation failure.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `local_riding_log` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `log_length` INTEGER NOT NULL, `device_hash` INTEGER NOT NULL, `riding_log` TEXT NOT NULL)");
        // Unlike local_riding_log, the key is not autoincrement: timestamp is the primary key, so
        // only one row can exist per timestamp value.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `daily_ride_record` (`timestamp` INTEGER NOT NULL, `battery_consumption` INTEGER NOT NULL, `distance` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `calories` REAL NOT NULL, PRIMARY KEY(`timestamp`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row for this id, so re-running creation overwrites
        // rather than duplicates it.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ca51f33ba8bb73fb36beee06a032abd9')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the two entity tables are dropped; room_master_table stays in place.
        _db.execSQL("DROP TABLE IF EXISTS `local_riding_log`");
        _db.execSQL("DROP TABLE IF EXISTS `daily_ride_record`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored and the invalidation tracker initialised before callbacks run, so
        // callbacks can already use this database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Each Column gives name, type, not-null, primary-key position (1 for the key column, 0
        // otherwise), default value and origin. The expected table is compared with
        // TableInfo.read, and the first mismatching table is returned with its Expected and Found
        // text.
        final HashMap<String, TableInfo.Column> _columnsLocalRidingLog = new HashMap<String, TableInfo.Column>(4);
        _columnsLocalRidingLog.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalRidingLog.put("log_length", new TableInfo.Column("log_length", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalRidingLog.put("device_hash", new TableInfo.Column("device_hash", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalRidingLog.put("riding_log", new TableInfo.Column("riding_log", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLocalRidingLog = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLocalRidingLog = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLocalRidingLog = new TableInfo("local_riding_log", _columnsLocalRidingLog, _foreignKeysLocalRidingLog, _indicesLocalRidingLog);
        final TableInfo _existingLocalRidingLog = TableInfo.read(_db, "local_riding_log");
        if (! _infoLocalRidingLog.equals(_existingLocalRidingLog)) {
          return new RoomOpenHelper.ValidationResult(false, "local_riding_log(com.galmetia.smartwheel.model.LocalRidingLog).\n"
                  + " Expected:\n" + _infoLocalRidingLog + "\n"
                  + " Found:\n" + _existingLocalRidingLog);
        }
        // Reached only when local_riding_log matched.
        final HashMap<String, TableInfo.Column> _columnsDailyRideRecord = new HashMap<String, TableInfo.Column>(5);
        _columnsDailyRideRecord.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDailyRideRecord.put("battery_consumption", new TableInfo.Column("battery_consumption", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDailyRideRecord.put("distance", new TableInfo.Column("distance", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDailyRideRecord.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDailyRideRecord.put("calories", new TableInfo.Column("calories", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDailyRideRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDailyRideRecord = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDailyRideRecord = new TableInfo("daily_ride_record", _columnsDailyRideRecord, _foreignKeysDailyRideRecord, _indicesDailyRideRecord);
        final TableInfo _existingDailyRideRecord = TableInfo.read(_db, "daily_ride_record");
        if (! _infoDailyRideRecord.equals(_existingDailyRideRecord)) {
          return new RoomOpenHelper.ValidationResult(false, "daily_ride_record(com.galmetia.smartwheel.data.entities.DailyRideRecord).\n"
                  + " Expected:\n" + _infoDailyRideRecord + "\n"
                  + " Found:\n" + _existingDailyRideRecord);
        }
        // Both tables matched their expected definitions.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "ca51f33ba8bb73fb36beee06a032abd9", "e15b837c173cd96527c1388ed727fb22");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The helper comes from the factory in the configuration, opened under the configured database
    // name with the callback above.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because no shadow tables or views are declared. The trailing arguments
    // are the tables whose changes the tracker observes.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "local_riding_log","daily_ride_record");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, because the deletes and VACUUM below are blocking
    // work.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes run in one transaction, so a failure in either leaves both tables unchanged.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `local_riding_log`");
      _db.execSQL("DELETE FROM `daily_ride_record`");
      super.setTransactionSuccessful();
    } finally {
      // The finally block always runs the checkpoint. VACUUM only runs when no transaction is
      // still open, since SQLite does not allow VACUUM inside one.
      super.endTransaction();
      // Query returns a cursor that is closed at once, since only the checkpoint's side effect is
      // needed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public LocalRidingLogDao localRidingLogDao() {
    // Fast path without locking; the synchronized block re-checks the field so that only one DAO
    // instance is ever created.
    if (_localRidingLogDao != null) {
      return _localRidingLogDao;
    } else {
      synchronized(this) {
        if(_localRidingLogDao == null) {
          _localRidingLogDao = new LocalRidingLogDao_Impl(this);
        }
        return _localRidingLogDao;
      }
    }
  }

  @Override
  public DailyRideRecordDao dailyRideRecordDao() {
    // Same double-checked lazy creation as localRidingLogDao, guarded by the same lock on this.
    if (_dailyRideRecordDao != null) {
      return _dailyRideRecordDao;
    } else {
      synchronized(this) {
        if(_dailyRideRecordDao == null) {
          _dailyRideRecordDao = new DailyRideRecordDao_Impl(this);
        }
        return _dailyRideRecordDao;
      }
    }
  }
}
