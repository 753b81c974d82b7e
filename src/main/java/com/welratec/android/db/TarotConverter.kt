/*
 * Lets Room store a TarotCardModel column as a JSON string, using a new Gson instance for each
 * conversion in either direction.
 */
package com.welratec.android.db

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.welratec.android.model.TarotCardModel

class TarotConverter {

    @TypeConverter
    fun toTarotCard(src: String): TarotCardModel = Gson().fromJson(src, TarotCardModel::class.java)

    @TypeConverter
    fun fromTarotCard(src: TarotCardModel): String = Gson().toJson(src, TarotCardModel::class.java)
}
