package com.welratec.android.model

import java.io.Serializable

class YesNoResponse(val uuid: String,
                   val smallText: String,
                   val description: String,
                   val tarotCard: TarotCardModel,
                   val answer: String): Serializable {
    /**
     * Filled in after construction; defaults are 0L, null and 0 until set.
     */
    var date: Long = 0L
    var question: String? = null
    var id: Int = 0
}
