/*
 * Declares the Room database over saved readings, yes/no answers and card spread rows, storing
 * card models as JSON through TarotConverter and exposing one DAO.
 */
package com.welratec.android.db

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.welratec.android.model.CardSpreadModel
import com.welratec.android.model.SavedReading
import com.welratec.android.model.YesNoResponse

@Database(entities = [SavedReading::class, YesNoResponse::class, CardSpreadModel::class], version = 3, exportSchema = false)
@TypeConverters(TarotConverter::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun tarotDao(): TarotDao
}
