/*
 * Holds a vibe acknowledgement record that refers to the vibe by its numeric id.
 */
package com.welratec.android.rest.pojo.response.vibe

class VibeAckResponse(
    val vibe: Int? = null,
    val id: Int? = null,
    val user: String? = null,
    val notified: Boolean? = null,
    val acknowledged: Boolean? = null
)
