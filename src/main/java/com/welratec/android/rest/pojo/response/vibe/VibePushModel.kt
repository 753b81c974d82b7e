/*
 * Like VibeAckResponse, but carries the whole VibeResponseModel in place of a vibe id.
 */
package com.welratec.android.rest.pojo.response.vibe

class VibePushModel(
    val vibe: VibeResponseModel? = null,
    val id: Int? = null,
    val user: String? = null,
    val notified: Boolean? = null,
    val acknowledged: Boolean? = null
)
