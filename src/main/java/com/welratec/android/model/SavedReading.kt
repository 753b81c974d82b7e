/*
 * Room entity in table Readings recording a saved reading's date, name, description and uuid.
 */
package com.welratec.android.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity(tableName = "Readings")
class SavedReading(val date: Long,
                   val name: String,
                   val description: String,
                   val uuid: String) : Serializable {
    /**
     * Stays 0 until Room assigns the generated key.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0
}
