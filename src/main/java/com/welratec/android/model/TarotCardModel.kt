/*
 * Serializable card identity whose type string drives its display rotation.
 */
package com.welratec.android.model

import java.io.Serializable

data class TarotCardModel(val uuid: String,
                          val name: String,
                          val nameEnglish: String,
                          val type: String) : Serializable {

    /**
     * Recomputed on each read; only the exact, case-sensitive "reversed" gives 180, anything else
     * 0.
     */
    val rotation: Float get() = if(type == "reversed") 180f else 0f
}
