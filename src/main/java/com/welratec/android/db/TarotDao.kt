/*
 * Declares the Room queries over three tables. YesNo and Readings rows are counted, listed,
 * inserted and deleted one entity at a time, while ReadingData card rows are selected, inserted
 * and deleted in bulk by readingId. Reads return RxJava Singles; the other calls block and must
 * run off the main thread.
 */
package com.welratec.android.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import com.welratec.android.model.CardSpreadModel
import com.welratec.android.model.SavedReading
import com.welratec.android.model.YesNoResponse
import io.reactivex.Single

@Dao
interface TarotDao {

    @Query("select count(id) from YesNo")
    fun getYesNoCount(): Single<Int>

    @Query("select count(id) from Readings")
    fun getReadingsCount(): Single<Int>

    @Query("select * from YesNo")
    fun getAllYesNo(): Single<List<YesNoResponse>>

    @Query("select * from Readings")
    fun getAllReadings(): Single<List<SavedReading>>

    @Insert
    fun insertYesNo(vararg yesNos: YesNoResponse)

    /**
     * Returns the row id Room assigned to the new header. DbHelper copies it into each card row as
     * that row's readingId.
     */
    @Insert
    fun insertReadingDescription(reading: SavedReading): Long

    @Delete
    fun deleteYesNo(yesNo: YesNoResponse)

    @Delete
    fun deleteReading(reading: SavedReading)

    //Reading cards spread data

    @Query("select * from ReadingData where readingId = :readingId")
    fun getReadingsData(readingId: Int): Single<List<CardSpreadModel>>

    @Insert
    fun insertReadingData(readings: List<CardSpreadModel>)

    @Query("delete from ReadingData where readingId = :readingId")
    fun deleteReadingData(readingId: Int)
}
