/*
 * Room entity in table ReadingData holding one card drawn for a spread, with its texts; readingId
 * and slotName are set after construction.
 */
package com.welratec.android.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity(tableName = "ReadingData")
class CardSpreadModel(val uuid: String,
                      val smallText: String,
                      val description: String,
                      val tarotCard: TarotCardModel) : Serializable {
    /**
     * Left at 0 so Room assigns the key on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0
    var readingId: Int = 0
    var slotName: String? = null
}
