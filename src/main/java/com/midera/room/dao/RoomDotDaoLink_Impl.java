/*
 * Implements RoomDotDaoLink over a RoomDatabase. The constructor builds insert, delete and update
 * adapters and a reusable delete-all statement, each holding its SQL and parameter binding. Writes
 * run inside a transaction that commits only if nothing throws. Reads bind arguments to a pooled
 * query, turn each cursor row into a RoomDotLink, and close the cursor and release the query in
 * finally.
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

import com.midera.room.RoomDotLink;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class RoomDotDaoLink_Impl implements RoomDotDaoLink {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<RoomDotLink> __insertionAdapterOfRoomDotLink;

  private final EntityDeletionOrUpdateAdapter<RoomDotLink> __deletionAdapterOfRoomDotLink;

  private final EntityDeletionOrUpdateAdapter<RoomDotLink> __updateAdapterOfRoomDotLink;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllDot;

  public RoomDotDaoLink_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRoomDotLink = new EntityInsertionAdapter<RoomDotLink>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next rowid. An entity
        // from the two-argument constructor therefore gets a fresh id, while a nonzero id is
        // inserted as given and OR ABORT fails the insert if that id already exists.
        return "INSERT OR ABORT INTO `smartPenOriginalDotLink` (`id`,`dotInformation`,`dotError`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RoomDotLink value) {
        // Parameter positions follow the column list: 1 is id, 2 is dotInformation, 3 is dotError.
        // A null dotInformation is stored as SQL NULL.
        stmt.bindLong(1, value.id);
        if (value.dotInformation == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.dotInformation);
        }
        stmt.bindLong(3, value.dotError);
      }
    };
    this.__deletionAdapterOfRoomDotLink = new EntityDeletionOrUpdateAdapter<RoomDotLink>(__db) {
      @Override
      public String createQuery() {
        // Only id selects the row, so the entity's other fields do not matter, and an id with no
        // row deletes nothing.
        return "DELETE FROM `smartPenOriginalDotLink` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RoomDotLink value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.__updateAdapterOfRoomDotLink = new EntityDeletionOrUpdateAdapter<RoomDotLink>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `smartPenOriginalDotLink` SET `id` = ?,`dotInformation` = ?,`dotError` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RoomDotLink value) {
        stmt.bindLong(1, value.id);
        if (value.dotInformation == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.dotInformation);
        }
        stmt.bindLong(3, value.dotError);
        // Parameter 4 feeds the WHERE clause, so the row with this id is rewritten in full; an id
        // with no matching row changes nothing.
        stmt.bindLong(4, value.id);
      }
    };
    // Compiled once and shared; deleteAllDot acquires it for each call and releases it afterwards.
    this.__preparedStmtOfDeleteAllDot = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM smartPenOriginalDotLink";
        return _query;
      }
    };
  }

  @Override
  public void addDot(RoomDotLink roomDotLink) {
    __db.assertNotSuspendingTransaction();
    // setTransactionSuccessful runs only if the insert did not throw, so endTransaction in finally
    // commits on success and rolls back otherwise.
    __db.beginTransaction();
    try {
      __insertionAdapterOfRoomDotLink.insert(roomDotLink);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteDot(RoomDotLink roomDotLink) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfRoomDotLink.handle(roomDotLink);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateDot(RoomDotLink roomDotLink) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfRoomDotLink.handle(roomDotLink);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllDot() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released only after endTransaction, so
    // it is not handed out again while still in use.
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
  public List<RoomDotLink> getDots(int limit, int offset) {
    final String _sql = "SELECT * FROM smartPenOriginalDotLink LIMIT ? OFFSET ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // limit binds to the first ? and offset to the second. For example, limit 50 with offset 100
    // skips 100 rows and returns at most the next 50.
    _statement.bindLong(_argIndex, limit);
    _argIndex = 2;
    _statement.bindLong(_argIndex, offset);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once before the loop; a missing column throws
      // rather than reading a wrong index.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDotInformation = CursorUtil.getColumnIndexOrThrow(_cursor, "dotInformation");
      final int _cursorIndexOfDotError = CursorUtil.getColumnIndexOrThrow(_cursor, "dotError");
      final List<RoomDotLink> _result = new ArrayList<RoomDotLink>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final RoomDotLink _item;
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
        // The stored id is carried back into the object, which later deleteDot and updateDot calls
        // need to match the row.
        _item = new RoomDotLink(_tmpId,_tmpDotInformation,_tmpDotError);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs even if mapping throws, closing the cursor and returning the query to its pool.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<RoomDotLink> getDots() {
    final String _sql = "SELECT * FROM smartPenOriginalDotLink";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Same row mapping as the paged query but with no bound arguments, so the whole table is
    // loaded into one list.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDotInformation = CursorUtil.getColumnIndexOrThrow(_cursor, "dotInformation");
      final int _cursorIndexOfDotError = CursorUtil.getColumnIndexOrThrow(_cursor, "dotError");
      final List<RoomDotLink> _result = new ArrayList<RoomDotLink>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final RoomDotLink _item;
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
        _item = new RoomDotLink(_tmpId,_tmpDotInformation,_tmpDotError);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    // No type converters are needed, because the entity's fields are only long, String and int.
    return Collections.emptyList();
  }
}
