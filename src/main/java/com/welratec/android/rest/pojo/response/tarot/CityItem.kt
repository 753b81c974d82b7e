/*
 * City entry that Gson reads from the LocationCode and NameWithRegion keys; a missing key leaves
 * its field null.
 */
package com.welratec.android.rest.pojo.response.tarot

import com.google.gson.annotations.SerializedName

data class CityItem(
    @SerializedName("LocationCode") val locationCode: Int? = null, @SerializedName("NameWithRegion") val nameWithRegion: String? = null
)
