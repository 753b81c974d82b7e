/*
 * Serializable horoscope entry with icon and title resource ids.
 */
package com.welratec.android.model

import java.io.Serializable

data class HoroscopeItem(val icRes: Int,
                val titleRes: Int,
                val date: String,
                val content: String) : Serializable {
    /**
     * Declared outside the constructor, so equals, hashCode and copy ignore it.
     */
    var expanded: Boolean = false
}
