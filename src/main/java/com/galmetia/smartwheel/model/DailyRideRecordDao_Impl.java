/*
 * Stores and reads DailyRideRecord rows in the daily_ride_record table through Room, and exposes
 * every operation except nukeTable as a Kotlin suspend function. Each suspend method wraps its
 * work in a Callable and passes it, with the Continuation, to CoroutinesRoom.execute. Writes pass
 * true so Room runs them as a transaction, and reads pass false. The two entity adapters and the
 * shared delete statement are built once in the constructor and reused by every call. Each read
 * acquires a fresh RoomSQLiteQuery and releases it after its cursor is closed. nukeTable blocks
 * the caller and empties the whole table.
 */
package com.galmetia.smartwheel.model;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.galmetia.smartwheel.data.entities.DailyRideRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings("unchecked")
public final class DailyRideRecordDao_Impl implements DailyRideRecordDao {
    /**
     * Every adapter, statement and transaction below runs against this one database.
     */
    private final RoomDatabase db;

    /**
     * Because the statement says OR REPLACE, inserting a record that conflicts with a stored row
     * on a unique column replaces that row instead of raising an error.
     */
    private final EntityInsertionAdapter<DailyRideRecord> insertionAdapter;

    private final EntityDeletionOrUpdateAdapter<DailyRideRecord> deletionAdapter;

    private final SharedSQLiteStatement nukeTableStatement;

    public DailyRideRecordDao_Impl(RoomDatabase __db) {
        this.db = __db;
        this.insertionAdapter = new EntityInsertionAdapter<DailyRideRecord>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `daily_ride_record` (`timestamp`,`battery_consumption`,`distance`,`duration`,`calories`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, DailyRideRecord value) {
                // Bind positions 1 to 5 follow the column list in the INSERT text, so reordering
                // one without the other would store values in the wrong columns.
                stmt.bindLong(1, value.getTimestamp());
                stmt.bindLong(2, value.getBatteryConsumption());
                stmt.bindLong(3, value.getDistance());
                stmt.bindLong(4, value.getDuration());
                // Calories is the only column bound as a double; the other four are bound as
                // longs.
                stmt.bindDouble(5, value.getCalories());
            }
        };
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<DailyRideRecord>(__db) {
            @Override
            public String createQuery() {
                // Rows are matched by timestamp alone, so the other fields of the record passed to
                // delete play no part.
                return "DELETE FROM `daily_ride_record` WHERE `timestamp` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, DailyRideRecord value) {
                stmt.bindLong(1, value.getTimestamp());
            }
        };
        // One compiled statement is shared across calls, so each use must pair acquire with
        // release.
        this.nukeTableStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM daily_ride_record";
                return _query;
            }
        };
    }

    @Override
    public Object delete(final DailyRideRecord record, Continuation<? super Unit> $completion) {
        // The true flag makes Room run the Callable inside its transaction context.
        return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // The delete commits only if setTransactionSuccessful is reached; if handle
                // throws, endTransaction in finally rolls it back.
                db.beginTransaction();
                try {
                    deletionAdapter.handle(record);
                    db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object getAll(Continuation<? super List<DailyRideRecord>> $completion) {
        final String _sql = "SELECT * FROM daily_ride_record";
        // The query has no placeholders, so it is acquired with zero bind arguments.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return CoroutinesRoom.execute(db, false, new Callable<List<DailyRideRecord>>() {
            @Override
            public List<DailyRideRecord> call() throws Exception {
                // The false flag returns the live cursor without copying it, and the null means no
                // cancellation signal is passed.
                final Cursor _cursor = DBUtil.query(db, _statement, false, null);
                try {
                    // Column indices are looked up once, outside the row loop; a missing column
                    // throws instead of returning -1.
                    final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
                    final int _cursorIndexOfBatteryConsumption = CursorUtil.getColumnIndexOrThrow(_cursor, "battery_consumption");
                    final int _cursorIndexOfDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "distance");
                    final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
                    final int _cursorIndexOfCalories = CursorUtil.getColumnIndexOrThrow(_cursor, "calories");
                    // The list is sized from the row count, so an empty table yields an empty list
                    // rather than null.
                    final List<DailyRideRecord> _result = new ArrayList<DailyRideRecord>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final DailyRideRecord _item;
                        final long _tmpTimestamp;
                        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                        final int _tmpBatteryConsumption;
                        _tmpBatteryConsumption = _cursor.getInt(_cursorIndexOfBatteryConsumption);
                        final int _tmpDistance;
                        _tmpDistance = _cursor.getInt(_cursorIndexOfDistance);
                        final int _tmpDuration;
                        _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
                        final double _tmpCalories;
                        _tmpCalories = _cursor.getDouble(_cursorIndexOfCalories);
                        // Constructor arguments follow the order timestamp, battery consumption,
                        // distance, duration, calories.
                        _item = new DailyRideRecord(_tmpTimestamp,_tmpBatteryConsumption,_tmpDistance,_tmpDuration,_tmpCalories);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Closing the cursor before releasing the query returns both to Room; the
                    // statement must not be used after this.
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    @Override
    public Object getDatabaseRowCount(Continuation<? super Integer> $completion) {
        // count(*) returns one non-null row, so an empty table gives 0; the null branches below
        // only apply if a cursor breaks that.
        final String _sql = "SELECT count(*) FROM daily_ride_record";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return CoroutinesRoom.execute(db, false, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                final Cursor _cursor = DBUtil.query(db, _statement, false, null);
                try {
                    final Integer _result;
                    if (_cursor.moveToFirst()) {
                        final Integer _tmp;
                        if (_cursor.isNull(0)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getInt(0);
                        }
                        _result = _tmp;
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    @Override
    public Object insert(final DailyRideRecord record, Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                db.beginTransaction();
                try {
                    // The single-record insert runs inside the same commit-or-rollback pattern as
                    // delete.
                    insertionAdapter.insert(record);
                    db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object insertAll(final DailyRideRecord[] record, Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                db.beginTransaction();
                try {
                    // The whole array goes through one transaction, so an exception partway leaves
                    // none of it committed; an empty array commits nothing.
                    insertionAdapter.insert(record);
                    db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object loadLastSevenRides(Continuation<? super List<DailyRideRecord>> $completion) {
        // Rows with zero or negative battery consumption are skipped, and the rest are returned
        // newest first, up to seven. For example, 10 rows with 2 at zero consumption give the 7
        // newest of the remaining 8.
        final String _sql = "SELECT * FROM daily_ride_record WHERE battery_consumption > 0 ORDER BY timestamp DESC LIMIT 7";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return CoroutinesRoom.execute(db, false, new Callable<List<DailyRideRecord>>() {
            @Override
            public List<DailyRideRecord> call() throws Exception {
                final Cursor _cursor = DBUtil.query(db, _statement, false, null);
                try {
                    final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
                    final int _cursorIndexOfBatteryConsumption = CursorUtil.getColumnIndexOrThrow(_cursor, "battery_consumption");
                    final int _cursorIndexOfDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "distance");
                    final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
                    final int _cursorIndexOfCalories = CursorUtil.getColumnIndexOrThrow(_cursor, "calories");
                    final List<DailyRideRecord> _result = new ArrayList<DailyRideRecord>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final DailyRideRecord _item;
                        final long _tmpTimestamp;
                        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                        final int _tmpBatteryConsumption;
                        _tmpBatteryConsumption = _cursor.getInt(_cursorIndexOfBatteryConsumption);
                        final int _tmpDistance;
                        _tmpDistance = _cursor.getInt(_cursorIndexOfDistance);
                        final int _tmpDuration;
                        _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
                        final double _tmpCalories;
                        _tmpCalories = _cursor.getDouble(_cursorIndexOfCalories);
                        _item = new DailyRideRecord(_tmpTimestamp,_tmpBatteryConsumption,_tmpDistance,_tmpDuration,_tmpCalories);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    @Override
    public Object loadRecordsBetween(long startTimestamp, long endTimestamp,
            Continuation<? super List<DailyRideRecord>> $completion) {
        // BETWEEN includes both ends, so start 100 and end 200 match timestamps 100 and 200; if
        // start is greater than end, the list is empty.
        final String _sql = "SELECT * FROM daily_ride_record WHERE timestamp BETWEEN ? AND ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        // Placeholders are 1-based and are bound before the Callable is scheduled, so the query
        // carries its arguments into the background call.
        int _argIndex = 1;
        _statement.bindLong(_argIndex, startTimestamp);
        _argIndex = 2;
        _statement.bindLong(_argIndex, endTimestamp);
        return CoroutinesRoom.execute(db, false, new Callable<List<DailyRideRecord>>() {
            @Override
            public List<DailyRideRecord> call() throws Exception {
                final Cursor _cursor = DBUtil.query(db, _statement, false, null);
                try {
                    final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
                    final int _cursorIndexOfBatteryConsumption = CursorUtil.getColumnIndexOrThrow(_cursor, "battery_consumption");
                    final int _cursorIndexOfDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "distance");
                    final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
                    final int _cursorIndexOfCalories = CursorUtil.getColumnIndexOrThrow(_cursor, "calories");
                    final List<DailyRideRecord> _result = new ArrayList<DailyRideRecord>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final DailyRideRecord _item;
                        final long _tmpTimestamp;
                        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                        final int _tmpBatteryConsumption;
                        _tmpBatteryConsumption = _cursor.getInt(_cursorIndexOfBatteryConsumption);
                        final int _tmpDistance;
                        _tmpDistance = _cursor.getInt(_cursorIndexOfDistance);
                        final int _tmpDuration;
                        _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
                        final double _tmpCalories;
                        _tmpCalories = _cursor.getDouble(_cursorIndexOfCalories);
                        _item = new DailyRideRecord(_tmpTimestamp,_tmpBatteryConsumption,_tmpDistance,_tmpDuration,_tmpCalories);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    @Override
    public void nukeTable() {
        // Fails fast if called from inside a coroutine-based Room transaction, where this blocking
        // call is not allowed.
        db.assertNotSuspendingTransaction();
        // The statement is acquired before the transaction begins and released only after it ends,
        // in finally.
        final SupportSQLiteStatement _stmt = nukeTableStatement.acquire();
        db.beginTransaction();
        try {
            // The count of deleted rows that executeUpdateDelete returns is not used.
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            nukeTableStatement.release(_stmt);
        }
    }
}
