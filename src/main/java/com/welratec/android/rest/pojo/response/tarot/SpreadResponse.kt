/*
 * Spread reply holding cards and slot names; serializing it requires CardSpreadModel to be
 * Serializable too.
 */
package com.welratec.android.rest.pojo.response.tarot

import com.welratec.android.model.CardSpreadModel
import java.io.Serializable

data class SpreadResponse(
    val cards: ArrayList<CardSpreadModel>, val slots: ArrayList<String>
) : Serializable
