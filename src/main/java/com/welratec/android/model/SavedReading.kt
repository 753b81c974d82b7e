package com.welratec.android.model

import java.io.Serializable

class SavedReading(val date: Long,
                   val name: String,
                   val description: String,
                   val uuid: String) : Serializable {
    /**
     * Set after construction; stays 0 until assigned, and is serialized too.
     */
    var id: Int = 0
}
