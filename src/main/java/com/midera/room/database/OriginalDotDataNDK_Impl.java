/*
 * Supplies the open, schema-check and clear logic behind OriginalDotDataNDK. createOpenHelper
 * builds a RoomOpenHelper whose delegate creates smartPenOriginalDotNDK, stores the identity hash,
 * compares the live table with the expected columns and forwards lifecycle events to registered
 * callbacks. The invalidation tracker watches that one table. roomDotDao builds a single DAO
 * lazily and returns it to every caller.
 */
package com.midera.room.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.midera.room.dao.RoomDotDaoNDK;
import com.midera.room.dao.RoomDotDaoNDK_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room implementation of OriginalDotDataNDK, in the form room-compiler 2.4 generates (Room loads it by
 * name). The identity hash is the MD5 of the table's CREATE statement.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class OriginalDotDataNDK_Impl extends OriginalDotDataNDK {
  private volatile RoomDotDaoNDK _roomDotDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // RoomOpenHelper uses version 1 and the hash pair at the end to choose on open between
    // creating, migrating and rejecting the file; a stored hash matching neither stops the open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // AUTOINCREMENT stops SQLite from handing out the id of a deleted row again.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `smartPenOriginalDotNDK` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `dotInformation` TEXT, `dotError` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Room reads the stored hash back from row id 42, and OR REPLACE keeps a single row there.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '24d95ecbe058524e90fc88caf1a12bdd')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // All rows go with the table; registered callbacks are told through
        // onDestructiveMigration.
        _db.execSQL("DROP TABLE IF EXISTS `smartPenOriginalDotNDK`");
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
        // The database handle and invalidation tracker are ready before user onOpen callbacks, so
        // those callbacks can use Room at once.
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
        final HashMap<String, TableInfo.Column> _columns = new HashMap<String, TableInfo.Column>(3);
        // Expected shape: id is INTEGER, not null and first primary-key column; dotInformation is
        // nullable TEXT; dotError is INTEGER not null. There are no foreign keys or indices.
        _columns.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("dotInformation", new TableInfo.Column("dotInformation", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("dotError", new TableInfo.Column("dotError", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeys = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indices = new HashSet<TableInfo.Index>(0);
        final TableInfo _info = new TableInfo("smartPenOriginalDotNDK", _columns, _foreignKeys, _indices);
        final TableInfo _existing = TableInfo.read(_db, "smartPenOriginalDotNDK");
        // A mismatch in any column, type or nullability returns a failed result listing the
        // expected and found shapes, and the open fails with that message.
        if (! _info.equals(_existing)) {
          return new RoomOpenHelper.ValidationResult(false, "smartPenOriginalDotNDK(com.midera.room.RoomDotNDK).\n"
                  + " Expected:\n" + _info + "\n"
                  + " Found:\n" + _existing);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "24d95ecbe058524e90fc88caf1a12bdd", "24d95ecbe058524e90fc88caf1a12bdd");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Observers are notified only for changes to smartPenOriginalDotNDK.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "smartPenOriginalDotNDK");
  }

  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread, since the delete and VACUUM block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `smartPenOriginalDotNDK`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint and VACUUM reclaim file space after the delete. VACUUM runs only when no
      // outer transaction is open, as SQLite does not allow it inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Room compares the DAO's required converters with those registered; this DAO needs none.
    _typeConvertersMap.put(RoomDotDaoNDK.class, RoomDotDaoNDK_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // No automatic migrations exist at version 1.
    return Arrays.asList();
  }

  @Override
  public RoomDotDaoNDK roomDotDao() {
    // The fast path reads the volatile field without a lock; the synchronized block runs only
    // while it is null, so one DAO is built per database.
    if (_roomDotDao != null) {
      return _roomDotDao;
    } else {
      synchronized(this) {
        if(_roomDotDao == null) {
          _roomDotDao = new RoomDotDaoNDK_Impl(this);
        }
        return _roomDotDao;
      }
    }
  }
}
