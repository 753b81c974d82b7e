package com.welratec.android.rest.pojo.response.horoscope

/**
 * Item POJO for response for horoscopes request
 */
data class Item(val date : String,
                val text : String)
