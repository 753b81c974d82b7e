/*
 * Room entity in table YesNo storing a yes/no reading's card, texts and answer.
 */
package com.welratec.android.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity(tableName = "YesNo")
class YesNoResponse(val uuid: String,
                   val smallText: String,
                   val description: String,
                   val tarotCard: TarotCardModel,
                   val answer: String): Serializable {
    /**
     * Not a constructor parameter, so it stays 0 until the caller sets it.
     */
    var date: Long = 0L
    var question: String? = null
    /**
     * Left at 0 so Room generates the key on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0
}
