/*
 * Pairs a type string with a CardSpreadModel, without being Serializable.
 */
package com.welratec.android.model

class TodaysTarotCardModel(val type: String,
                           val model: CardSpreadModel)
