/*
 * Gives blocking Room access to the local_riding_log table: insert one or many logs, delete by id,
 * read all rows and count them. Every method first calls assertNotSuspendingTransaction and then
 * runs on the caller's thread. Writes are wrapped in explicit transactions, while reads acquire a
 * query, walk its cursor and release both in finally. The two adapters are built once in the
 * constructor and reused by every call.
 */
package com.galmetia.smartwheel.model;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class LocalRidingLogDao_Impl implements LocalRidingLogDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<LocalRidingLog> __insertionAdapterOfLocalRidingLog;

    private final EntityDeletionOrUpdateAdapter<LocalRidingLog> __deletionAdapterOfLocalRidingLog;

    public LocalRidingLogDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfLocalRidingLog = new EntityInsertionAdapter<LocalRidingLog>(__db) {
            @Override
            public String createQuery() {
                // nullif turns an id of 0 into NULL so the table assigns the id, while any
                // non-zero id is stored as given. With OR ABORT, a conflicting id makes the insert
                // throw.
                return "INSERT OR ABORT INTO `local_riding_log` (`id`,`log_length`,`device_hash`,`riding_log`) VALUES (nullif(?, 0),?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, LocalRidingLog value) {
                stmt.bindLong(1, value.getId());
                stmt.bindLong(2, value.getLogLength());
                stmt.bindLong(3, value.getDeviceHash());
                // A null log is stored as SQL NULL, and getAll reads it back as null through
                // getString.
                if (value.getRidingLog() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getRidingLog());
                }
            }
        };
        this.__deletionAdapterOfLocalRidingLog = new EntityDeletionOrUpdateAdapter<LocalRidingLog>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `local_riding_log` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, LocalRidingLog value) {
                // Deletion matches on id only, so a record still holding id 0 matches no stored
                // row unless one has that id.
                stmt.bindLong(1, value.getId());
            }
        };
    }

    @Override
    public void delete(final LocalRidingLog localRidingLog) {
        // Fails fast if called inside a coroutine-based Room transaction, where a blocking write
        // is not allowed.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __deletionAdapterOfLocalRidingLog.handle(localRidingLog);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<LocalRidingLog> getAll() {
        final String _sql = "SELECT * FROM local_riding_log";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Each column index is looked up once before the loop; a missing column throws.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfLogLength = CursorUtil.getColumnIndexOrThrow(_cursor, "log_length");
            final int _cursorIndexOfDeviceHash = CursorUtil.getColumnIndexOrThrow(_cursor, "device_hash");
            final int _cursorIndexOfRidingLog = CursorUtil.getColumnIndexOrThrow(_cursor, "riding_log");
            final List<LocalRidingLog> _result = new ArrayList<LocalRidingLog>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final LocalRidingLog _item;
                final int _tmpId;
                // id, log_length and device_hash are all read as ints, even though they are bound
                // as longs on insert.
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final int _tmpLogLength;
                _tmpLogLength = _cursor.getInt(_cursorIndexOfLogLength);
                final int _tmpDeviceHash;
                _tmpDeviceHash = _cursor.getInt(_cursorIndexOfDeviceHash);
                final String _tmpRidingLog;
                _tmpRidingLog = _cursor.getString(_cursorIndexOfRidingLog);
                _item = new LocalRidingLog(_tmpId,_tmpLogLength,_tmpDeviceHash,_tmpRidingLog);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public int getDatabaseRowCount() {
        final String _sql = "SELECT count(*) FROM local_riding_log";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _result;
            // If no row comes back the count falls back to 0, so callers get 0 rather than an
            // error for an empty result.
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void insert(final LocalRidingLog localRidingLog) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfLocalRidingLog.insert(localRidingLog);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void insertAll(final LocalRidingLog... localRidingLog) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // All the logs go through one transaction, so with OR ABORT a single conflicting id
            // throws before setTransactionSuccessful and none of the batch is kept.
            __insertionAdapterOfLocalRidingLog.insert(localRidingLog);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }
}
