/*
 * Pairs a card image resource id with an integer orientation.
 */
package com.welratec.android.model

data class TarotCard(val cardImageRes: Int,
                     val orientation: Int)
