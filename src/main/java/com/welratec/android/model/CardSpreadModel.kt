package com.welratec.android.model

import java.io.Serializable

class CardSpreadModel(val uuid: String,
                      val smallText: String,
                      val description: String,
                      val tarotCard: TarotCardModel) : Serializable {
    /**
     * Assigned after construction; until then these stay 0, 0 and null.
     */
    var id: Int = 0
    var readingId: Int = 0
    var slotName: String? = null
}
