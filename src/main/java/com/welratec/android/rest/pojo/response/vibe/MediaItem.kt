/*
 * Holds one media entry: a quality tag q and its relative path.
 */
package com.welratec.android.rest.pojo.response.vibe

data class MediaItem(
    val q: String? = null,
    val relPath: String? = null
)
