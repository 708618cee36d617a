/*
 * Room DAO over the smartPenOriginalDot table, whose rows hold an id, an optional dotInformation
 * string and an integer dotError. Insert, update and delete of one row each run in their own
 * transaction through an adapter built once in the constructor. deleteAllDot reuses one shared
 * statement, and both getDots variants map cursor rows back into RoomDot objects. Every method
 * runs synchronously on the caller's thread after checking it is not inside a suspending
 * transaction.
 */
package com.midera.room.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.midera.room.RoomDot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room implementation of RoomDotDao (in the form room-compiler 2.4 generates).
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class RoomDotDao_Impl implements RoomDotDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<RoomDot> __insertionAdapterOfRoomDot;

  private final EntityDeletionOrUpdateAdapter<RoomDot> __deletionAdapterOfRoomDot;

  private final EntityDeletionOrUpdateAdapter<RoomDot> __updateAdapterOfRoomDot;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllDot;

  public RoomDotDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRoomDot = new EntityInsertionAdapter<RoomDot>(__db) {
      @Override
      public String createQuery() {
        // nullif binds NULL in place of an id of 0, leaving the id for the database to assign. Any
        // other id is inserted as given, so a RoomDot with id 7 is stored as 7, and a conflict
        // aborts the statement.
        return "INSERT OR ABORT INTO `smartPenOriginalDot` (`id`,`dotInformation`,`dotError`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RoomDot value) {
        stmt.bindLong(1, value.id);
        // Null text is written as SQL NULL, and getDots reads it back as null.
        if (value.dotInformation == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.dotInformation);
        }
        stmt.bindLong(3, value.dotError);
      }
    };
    this.__deletionAdapterOfRoomDot = new EntityDeletionOrUpdateAdapter<RoomDot>(__db) {
      @Override
      public String createQuery() {
        // Only the id is matched: the other fields of the passed RoomDot are ignored, and an id
        // with no row deletes nothing.
        return "DELETE FROM `smartPenOriginalDot` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RoomDot value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.__updateAdapterOfRoomDot = new EntityDeletionOrUpdateAdapter<RoomDot>(__db) {
      @Override
      public String createQuery() {
        // The id is bound both as the new value and in WHERE, so it never changes. A RoomDot whose
        // id has no row updates nothing.
        return "UPDATE OR ABORT `smartPenOriginalDot` SET `id` = ?,`dotInformation` = ?,`dotError` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RoomDot value) {
        stmt.bindLong(1, value.id);
        if (value.dotInformation == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.dotInformation);
        }
        stmt.bindLong(3, value.dotError);
        stmt.bindLong(4, value.id);
      }
    };
    this.__preparedStmtOfDeleteAllDot = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM smartPenOriginalDot";
        return _query;
      }
    };
  }

  @Override
  public void addDot(RoomDot roomDot) {
    __db.assertNotSuspendingTransaction();
    // If insert throws, setTransactionSuccessful is skipped, so endTransaction rolls the insert
    // back before the exception propagates.
    __db.beginTransaction();
    try {
      __insertionAdapterOfRoomDot.insert(roomDot);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteDot(RoomDot roomDot) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfRoomDot.handle(roomDot);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateDot(RoomDot roomDot) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfRoomDot.handle(roomDot);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllDot() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired outside the transaction and released only after
    // endTransaction, so it is handed back whether the delete succeeds or throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllDot.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllDot.release(_stmt);
    }
  }

  @Override
  public List<RoomDot> getDots() {
    // With no ORDER BY, rows come back in whatever order SQLite returns them.
    final String _sql = "SELECT * FROM smartPenOriginalDot";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name once per query; a missing column throws instead of reading a
      // wrong index.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDotInformation = CursorUtil.getColumnIndexOrThrow(_cursor, "dotInformation");
      final int _cursorIndexOfDotError = CursorUtil.getColumnIndexOrThrow(_cursor, "dotError");
      // Sized from the row count; an empty table yields an empty list, never null.
      final List<RoomDot> _result = new ArrayList<RoomDot>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final RoomDot _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpDotInformation;
        if (_cursor.isNull(_cursorIndexOfDotInformation)) {
          _tmpDotInformation = null;
        } else {
          _tmpDotInformation = _cursor.getString(_cursorIndexOfDotInformation);
        }
        final int _tmpDotError;
        _tmpDotError = _cursor.getInt(_cursorIndexOfDotError);
        _item = new RoomDot(_tmpId,_tmpDotInformation,_tmpDotError);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released in finally, even when mapping a row
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<RoomDot> getDots(int limit, int offset) {
    // Example: limit 50 with offset 100 returns at most 50 rows, skipping the first 100 in
    // SQLite's row order. In SQLite, a negative limit means no upper bound.
    final String _sql = "SELECT * FROM smartPenOriginalDot LIMIT ? OFFSET ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    _argIndex = 2;
    _statement.bindLong(_argIndex, offset);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDotInformation = CursorUtil.getColumnIndexOrThrow(_cursor, "dotInformation");
      final int _cursorIndexOfDotError = CursorUtil.getColumnIndexOrThrow(_cursor, "dotError");
      final List<RoomDot> _result = new ArrayList<RoomDot>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final RoomDot _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpDotInformation;
        if (_cursor.isNull(_cursorIndexOfDotInformation)) {
          _tmpDotInformation = null;
        } else {
          _tmpDotInformation = _cursor.getString(_cursorIndexOfDotInformation);
        }
        final int _tmpDotError;
        _tmpDotError = _cursor.getInt(_cursorIndexOfDotError);
        _item = new RoomDot(_tmpId,_tmpDotInformation,_tmpDotError);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    // No type converters are needed: id, dotInformation and dotError map straight to long, String
    // and int.
    return Collections.emptyList();
  }
}
