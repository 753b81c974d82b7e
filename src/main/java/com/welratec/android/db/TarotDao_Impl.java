/*
 * Reads and writes three tables, YesNo, Readings and ReadingData, for TarotDao through the shared
 * RoomDatabase. Each write opens a transaction, runs a prepared adapter or the shared delete
 * statement, and marks success before endTransaction, so an exception anywhere rolls the whole
 * call back. Each read returns an RxJava Single whose Callable runs the SQL only when subscribed,
 * maps cursor rows into model objects and closes the cursor. TarotConverter turns a TarotCardModel
 * into the text kept in the tarotCard column on writes, and back on reads. A read's query
 * statement is taken from Room's pool when the read method is called and goes back only when its
 * Callable is finalized.
 */
package com.welratec.android.db;

import android.database.Cursor;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import com.welratec.android.model.CardSpreadModel;
import com.welratec.android.model.SavedReading;
import com.welratec.android.model.TarotCardModel;
import com.welratec.android.model.YesNoResponse;
import io.reactivex.Single;
import java.lang.Exception;
import java.lang.Integer;
import java.lang.Override;
import java.lang.String;
import java.lang.SuppressWarnings;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The SQL text, column order, bind indices and column names looked up here must all match the
 * entity tables; a renamed column breaks both the insert text and the getColumnIndexOrThrow
 * lookups at run time.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class TarotDao_Impl implements TarotDao {
  // Every method runs its transaction or query through this database, so all calls share its
  // connection and transaction state.
  private final RoomDatabase __db;

  // Each insertion adapter owns one INSERT text and a bind method; the compiled statement is
  // reused for every entity passed to a single insert call.
  private final EntityInsertionAdapter<YesNoResponse> __insertionAdapterOfYesNoResponse;

  // One converter instance serves the YesNo and ReadingData writes and reads, so a card written
  // through fromTarotCard is read back through toTarotCard.
  private final TarotConverter __tarotConverter = new TarotConverter();

  private final EntityInsertionAdapter<SavedReading> __insertionAdapterOfSavedReading;

  private final EntityInsertionAdapter<CardSpreadModel> __insertionAdapterOfCardSpreadModel;

  // Deletion adapters bind only the entity id, so the other field values of the passed object are
  // ignored, and an id that has no row deletes nothing.
  private final EntityDeletionOrUpdateAdapter<YesNoResponse> __deletionAdapterOfYesNoResponse;

  private final EntityDeletionOrUpdateAdapter<SavedReading> __deletionAdapterOfSavedReading;

  // Pooled statement reused across deleteReadingData calls; each use must acquire and then release
  // it, as that method does in its finally block.
  private final SharedSQLiteStatement __preparedStmtOfDeleteReadingData;

  public TarotDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfYesNoResponse = new EntityInsertionAdapter<YesNoResponse>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) writes an id of 0 as NULL, which for an INTEGER PRIMARY KEY column makes
        // SQLite assign the next key; OR ABORT makes a duplicate id throw and end the statement.
        return "INSERT OR ABORT INTO `YesNo` (`id`,`question`,`date`,`uuid`,`smallText`,`description`,`tarotCard`,`answer`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, YesNoResponse value) {
        // Bind indices are 1-based and follow the column list above, from 1 id and 2 question
        // through 8 answer; reordering either side swaps stored values without any error.
        stmt.bindLong(1, value.getId());
        // Nullable strings go through bindNull because bindString does not take null.
        if (value.getQuestion() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getQuestion());
        }
        stmt.bindLong(3, value.getDate());
        if (value.getUuid() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getUuid());
        }
        if (value.getSmallText() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getSmallText());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getDescription());
        }
        final String _tmp;
        // The card is stored as the converter's text, and a null from the converter is stored as
        // NULL in tarotCard.
        _tmp = __tarotConverter.fromTarotCard(value.getTarotCard());
        if (_tmp == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp);
        }
        if (value.getAnswer() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getAnswer());
        }
      }
    };
    this.__insertionAdapterOfSavedReading = new EntityInsertionAdapter<SavedReading>(__db) {
      @Override
      public String createQuery() {
        // The same nullif rule applies to id; date is bound as a plain long and is never NULL.
        return "INSERT OR ABORT INTO `Readings` (`id`,`date`,`name`,`description`,`uuid`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SavedReading value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getDate());
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDescription());
        }
        if (value.getUuid() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getUuid());
        }
      }
    };
    this.__insertionAdapterOfCardSpreadModel = new EntityInsertionAdapter<CardSpreadModel>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `ReadingData` (`id`,`readingId`,`slotName`,`uuid`,`smallText`,`description`,`tarotCard`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CardSpreadModel value) {
        stmt.bindLong(1, value.getId());
        // readingId is bound as a number and never NULL; getReadingsData and deleteReadingData
        // select rows by this value.
        stmt.bindLong(2, value.getReadingId());
        if (value.getSlotName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getSlotName());
        }
        if (value.getUuid() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getUuid());
        }
        if (value.getSmallText() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getSmallText());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getDescription());
        }
        final String _tmp;
        _tmp = __tarotConverter.fromTarotCard(value.getTarotCard());
        if (_tmp == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp);
        }
      }
    };
    this.__deletionAdapterOfYesNoResponse = new EntityDeletionOrUpdateAdapter<YesNoResponse>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `YesNo` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, YesNoResponse value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__deletionAdapterOfSavedReading = new EntityDeletionOrUpdateAdapter<SavedReading>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Readings` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SavedReading value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__preparedStmtOfDeleteReadingData = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes every card row of one reading; a readingId with no rows deletes nothing and does
        // not fail.
        final String _query = "delete from ReadingData where readingId = ?";
        return _query;
      }
    };
  }

  @Override
  public void insertYesNo(final YesNoResponse... yesNos) {
    // Room's guard against mixing this blocking call with its coroutine transactions; it runs
    // before any statement is touched, as in every method here.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All varargs entries go into one transaction: with three responses where the second
      // conflicts on id, the abort throws, setTransactionSuccessful is skipped, and endTransaction
      // rolls back the first as well.
      __insertionAdapterOfYesNoResponse.insert(yesNos);
      __db.setTransactionSuccessful();
    } finally {
      // endTransaction in finally commits only if setTransactionSuccessful ran; after an exception
      // it rolls back.
      __db.endTransaction();
    }
  }

  @Override
  public long insertReadingDescription(final SavedReading reading) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the rowid of the inserted Readings row; when the id was 0, that is the key SQLite
      // just assigned.
      long _result = __insertionAdapterOfSavedReading.insertAndReturnId(reading);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertReadingData(final List<CardSpreadModel> readings) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // An empty list still opens and commits an empty transaction; a single conflicting row rolls
      // back the whole list.
      __insertionAdapterOfCardSpreadModel.insert(readings);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteYesNo(final YesNoResponse yesNo) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle runs the DELETE once for this entity; its affected-row count is discarded, so
      // deleting a missing id is silent.
      __deletionAdapterOfYesNoResponse.handle(yesNo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteReading(final SavedReading reading) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // This statement touches only Readings; ReadingData rows carrying this reading's id are
      // cleared by deleteReadingData.
      __deletionAdapterOfSavedReading.handle(reading);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteReadingData(final int readingId) {
    __db.assertNotSuspendingTransaction();
    // The pooled statement is taken and bound before the transaction opens. The release in finally
    // hands it back even when the delete throws; without that release, later acquires would build
    // fresh statements instead of reusing this one.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteReadingData.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, readingId);
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the number of deleted rows, which this method drops.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteReadingData.release(_stmt);
    }
  }

  @Override
  public Single<Integer> getYesNoCount() {
    // count(id) counts rows with a non-NULL id and always yields exactly one row, so an empty
    // table gives 0 rather than the empty-result exception below.
    final String _sql = "select count(id) from YesNo";
    // The pooled query is acquired when this method is called, not when the Single is subscribed;
    // 0 is its bind-argument count.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Calling the method does not touch the database; each subscription reruns the query on the
    // subscribing thread.
    return Single.fromCallable(new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        // Queries the data as it stands at subscription time; the finally block closes the cursor
        // on every path.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // moveToFirst is false only when there are no rows; a NULL first column is also kept as
          // null, and either null leads to the RuntimeException.
          if(_cursor.moveToFirst()) {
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
          if(_result == null) {
            throw new RuntimeException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The statement returns to Room's pool only when this Callable is garbage-collected, so
        // repeated subscriptions to one Single reuse the same acquired statement.
        _statement.release();
      }
    });
  }

  @Override
  public Single<Integer> getReadingsCount() {
    final String _sql = "select count(id) from Readings";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Single.fromCallable(new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if(_cursor.moveToFirst()) {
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
          if(_result == null) {
            throw new RuntimeException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Single<List<YesNoResponse>> getAllYesNo() {
    final String _sql = "select * from YesNo";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Single.fromCallable(new Callable<List<YesNoResponse>>() {
      @Override
      public List<YesNoResponse> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indices are resolved by name once per query; a missing column throws
          // IllegalArgumentException before any row is read.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfQuestion = CursorUtil.getColumnIndexOrThrow(_cursor, "question");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfSmallText = CursorUtil.getColumnIndexOrThrow(_cursor, "smallText");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfTarotCard = CursorUtil.getColumnIndexOrThrow(_cursor, "tarotCard");
          final int _cursorIndexOfAnswer = CursorUtil.getColumnIndexOrThrow(_cursor, "answer");
          // getCount presizes the list to the row count; a table with no rows gives an empty list.
          final List<YesNoResponse> _result = new ArrayList<YesNoResponse>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final YesNoResponse _item;
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final String _tmpSmallText;
            _tmpSmallText = _cursor.getString(_cursorIndexOfSmallText);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            final TarotCardModel _tmpTarotCard;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfTarotCard);
            _tmpTarotCard = __tarotConverter.toTarotCard(_tmp);
            final String _tmpAnswer;
            _tmpAnswer = _cursor.getString(_cursorIndexOfAnswer);
            // The constructor takes only uuid, smallText, description, tarotCard and answer; id,
            // question and date are set afterwards through setters, so any values the constructor
            // gives them are overwritten.
            _item = new YesNoResponse(_tmpUuid,_tmpSmallText,_tmpDescription,_tmpTarotCard,_tmpAnswer);
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _item.setId(_tmpId);
            final String _tmpQuestion;
            _tmpQuestion = _cursor.getString(_cursorIndexOfQuestion);
            _item.setQuestion(_tmpQuestion);
            final long _tmpDate;
            _tmpDate = _cursor.getLong(_cursorIndexOfDate);
            _item.setDate(_tmpDate);
            _result.add(_item);
          }
          // Because _result is created above, no matching rows give an empty list, not this
          // exception.
          if(_result == null) {
            throw new RuntimeException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Single<List<SavedReading>> getAllReadings() {
    final String _sql = "select * from Readings";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Single.fromCallable(new Callable<List<SavedReading>>() {
      @Override
      public List<SavedReading> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final List<SavedReading> _result = new ArrayList<SavedReading>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final SavedReading _item;
            final long _tmpDate;
            _tmpDate = _cursor.getLong(_cursorIndexOfDate);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            // SavedReading gets date, name, description and uuid through its constructor, and only
            // id through setId.
            _item = new SavedReading(_tmpDate,_tmpName,_tmpDescription,_tmpUuid);
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _item.setId(_tmpId);
            _result.add(_item);
          }
          if(_result == null) {
            throw new RuntimeException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Single<List<CardSpreadModel>> getReadingsData(final int readingId) {
    final String _sql = "select * from ReadingData where readingId = ?";
    // There is one bind argument, and readingId is bound now. The returned Single therefore always
    // queries the id given to this call: passing 7 returns the rows whose readingId is 7 at each
    // subscription.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, readingId);
    return Single.fromCallable(new Callable<List<CardSpreadModel>>() {
      @Override
      public List<CardSpreadModel> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfReadingId = CursorUtil.getColumnIndexOrThrow(_cursor, "readingId");
          final int _cursorIndexOfSlotName = CursorUtil.getColumnIndexOrThrow(_cursor, "slotName");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfSmallText = CursorUtil.getColumnIndexOrThrow(_cursor, "smallText");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfTarotCard = CursorUtil.getColumnIndexOrThrow(_cursor, "tarotCard");
          final List<CardSpreadModel> _result = new ArrayList<CardSpreadModel>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final CardSpreadModel _item;
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final String _tmpSmallText;
            _tmpSmallText = _cursor.getString(_cursorIndexOfSmallText);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            final TarotCardModel _tmpTarotCard;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfTarotCard);
            _tmpTarotCard = __tarotConverter.toTarotCard(_tmp);
            // CardSpreadModel gets uuid, smallText, description and card through its constructor;
            // id, readingId and slotName are then set through setters.
            _item = new CardSpreadModel(_tmpUuid,_tmpSmallText,_tmpDescription,_tmpTarotCard);
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _item.setId(_tmpId);
            final int _tmpReadingId;
            _tmpReadingId = _cursor.getInt(_cursorIndexOfReadingId);
            _item.setReadingId(_tmpReadingId);
            final String _tmpSlotName;
            _tmpSlotName = _cursor.getString(_cursorIndexOfSlotName);
            _item.setSlotName(_tmpSlotName);
            _result.add(_item);
          }
          if(_result == null) {
            throw new RuntimeException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
