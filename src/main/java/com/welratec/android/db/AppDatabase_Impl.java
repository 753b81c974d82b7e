/*
 * Creates and opens the SQLite database through Room's open helper. Its delegate creates, drops
 * and checks three tables and passes lifecycle events on to any registered callbacks. The
 * invalidation tracker watches the same three tables so observers learn of writes. clearAllTables
 * empties them in one transaction and then compacts the file. The single DAO is built lazily and
 * shared by all callers.
 */
package com.welratec.android.db;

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

/**
 * Room implementation of AppDatabase. It creates and validates the YesNo, Readings and
 * ReadingData tables, clears them, and hands out a single TarotDao.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // volatile lets tarotDao's unlocked first check see a fully built DAO from another thread.
  private volatile TarotDao _tarotDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version 3. The first hash must equal the value stored in room_master_table below.
    // Room compares the two on open to detect a schema that changed without a version change.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      // IF NOT EXISTS lets this run on a file that already has some tables without failing.
      // room_master_table keeps a single row with id 42, and INSERT OR REPLACE overwrites that row
      // rather than adding a second.
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // question is the only YesNo column without NOT NULL; the validation below expects the
        // same nullability, so the two must change together.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `YesNo` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `question` TEXT, `date` INTEGER NOT NULL, `uuid` TEXT NOT NULL, `smallText` TEXT NOT NULL, `description` TEXT NOT NULL, `tarotCard` TEXT NOT NULL, `answer` TEXT NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Readings` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `date` INTEGER NOT NULL, `name` TEXT NOT NULL, `description` TEXT NOT NULL, `uuid` TEXT NOT NULL)");
        // readingId has no foreign-key constraint, and validation expects an empty foreign-key
        // set; adding one means changing both statements.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ReadingData` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `readingId` INTEGER NOT NULL, `slotName` TEXT, `uuid` TEXT NOT NULL, `smallText` TEXT NOT NULL, `description` TEXT NOT NULL, `tarotCard` TEXT NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'afa60cddb219405d967a4ecc256fc6f1')");
      }

      // Only the three entity tables are dropped; room_master_table is kept. Callbacks are then
      // told of the destructive migration.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `YesNo`");
        _db.execSQL("DROP TABLE IF EXISTS `Readings`");
        _db.execSQL("DROP TABLE IF EXISTS `ReadingData`");
        // mCallbacks is null when no callbacks were registered, hence the check before each loop.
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
        // mDatabase is set before the invalidation tracker starts and before callbacks run, so
        // both can already use the open database.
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
        // Removes any full-text-search sync triggers before migration steps alter tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Builds the expected TableInfo for each table, reads the actual one from the file and
      // returns at the first mismatch, checking YesNo, then Readings, then ReadingData.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsYesNoResponse = new HashMap<String, TableInfo.Column>(8);
        // Column arguments are name, type, not-null, primary-key position, default value and
        // origin; id is primary-key position 1 and every other column 0.
        _columnsYesNoResponse.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsYesNoResponse.put("question", new TableInfo.Column("question", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsYesNoResponse.put("date", new TableInfo.Column("date", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsYesNoResponse.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsYesNoResponse.put("smallText", new TableInfo.Column("smallText", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsYesNoResponse.put("description", new TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsYesNoResponse.put("tarotCard", new TableInfo.Column("tarotCard", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsYesNoResponse.put("answer", new TableInfo.Column("answer", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysYesNoResponse = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesYesNoResponse = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoYesNoResponse = new TableInfo("YesNo", _columnsYesNoResponse, _foreignKeysYesNoResponse, _indicesYesNoResponse);
        final TableInfo _existingYesNoResponse = TableInfo.read(_db, "YesNo");
        // TableInfo equality covers columns, foreign keys and indices, so any difference in any of
        // them fails validation with both descriptions in the message.
        if (! _infoYesNoResponse.equals(_existingYesNoResponse)) {
          return new RoomOpenHelper.ValidationResult(false, "YesNo(com.welratec.android.model.YesNoResponse).\n"
                  + " Expected:\n" + _infoYesNoResponse + "\n"
                  + " Found:\n" + _existingYesNoResponse);
        }
        final HashMap<String, TableInfo.Column> _columnsSavedReading = new HashMap<String, TableInfo.Column>(5);
        _columnsSavedReading.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSavedReading.put("date", new TableInfo.Column("date", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSavedReading.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSavedReading.put("description", new TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSavedReading.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSavedReading = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSavedReading = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSavedReading = new TableInfo("Readings", _columnsSavedReading, _foreignKeysSavedReading, _indicesSavedReading);
        final TableInfo _existingSavedReading = TableInfo.read(_db, "Readings");
        if (! _infoSavedReading.equals(_existingSavedReading)) {
          return new RoomOpenHelper.ValidationResult(false, "Readings(com.welratec.android.model.SavedReading).\n"
                  + " Expected:\n" + _infoSavedReading + "\n"
                  + " Found:\n" + _existingSavedReading);
        }
        final HashMap<String, TableInfo.Column> _columnsCardSpreadModel = new HashMap<String, TableInfo.Column>(7);
        _columnsCardSpreadModel.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCardSpreadModel.put("readingId", new TableInfo.Column("readingId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // slotName is the only nullable ReadingData column, matching its CREATE statement.
        _columnsCardSpreadModel.put("slotName", new TableInfo.Column("slotName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCardSpreadModel.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCardSpreadModel.put("smallText", new TableInfo.Column("smallText", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCardSpreadModel.put("description", new TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCardSpreadModel.put("tarotCard", new TableInfo.Column("tarotCard", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCardSpreadModel = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCardSpreadModel = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCardSpreadModel = new TableInfo("ReadingData", _columnsCardSpreadModel, _foreignKeysCardSpreadModel, _indicesCardSpreadModel);
        final TableInfo _existingCardSpreadModel = TableInfo.read(_db, "ReadingData");
        if (! _infoCardSpreadModel.equals(_existingCardSpreadModel)) {
          return new RoomOpenHelper.ValidationResult(false, "ReadingData(com.welratec.android.model.CardSpreadModel).\n"
                  + " Expected:\n" + _infoCardSpreadModel + "\n"
                  + " Found:\n" + _existingCardSpreadModel);
        }
        // Reached only when all three tables match their expected layout.
        return new RoomOpenHelper.ValidationResult(true, null);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }
    }, "afa60cddb219405d967a4ecc256fc6f1", "b4dbf6130a7cb800db2ae4cfd6ba5849");
    // The file name comes from the configuration; a null name gives an in-memory database.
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
    // No shadow or view tables exist, so both maps are empty and only the three named tables are
    // tracked.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "YesNo","Readings","ReadingData");
  }

  @Override
  public void clearAllTables() {
    // Fails when called on the main thread, because the deletes and VACUUM block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All three deletes commit together, so either every table is emptied or none is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `YesNo`");
      _db.execSQL("DELETE FROM `Readings`");
      _db.execSQL("DELETE FROM `ReadingData`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs in finally, so the log is checkpointed even when a delete failed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when a caller's outer transaction
      // is still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public TarotDao tarotDao() {
    // Fast path without locking once the DAO exists; the synchronized block rechecks so two
    // threads racing here still create one instance.
    if (_tarotDao != null) {
      return _tarotDao;
    } else {
      synchronized(this) {
        if(_tarotDao == null) {
          _tarotDao = new TarotDao_Impl(this);
        }
        return _tarotDao;
      }
    }
  }
}
