/*
 * Holds a vibe id, an item id defaulting to null, and a receipt.
 */
package com.welratec.android.rest.pojo.request

data class VibeRequest(val vibeId : Int,
                       val itemId : Int? = null,
                       val receipt : String = "Test")
