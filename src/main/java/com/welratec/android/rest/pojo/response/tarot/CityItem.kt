package com.welratec.android.rest.pojo.response.tarot

/**
 * Both fields are nullable with null defaults, so readers must handle either being absent.
 */
data class CityItem(
    val LocationCode: Int? = null, val NameWithRegion: String? = null
)
