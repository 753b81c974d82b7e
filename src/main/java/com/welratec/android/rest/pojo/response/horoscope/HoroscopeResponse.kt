package com.welratec.android.rest.pojo.response.horoscope

/**
 * POJO of response for horoscopes request
 */
data class HoroscopeResponse(val sign: String,
                             val daily: ItemDaily,
                             val weekly : ItemWeekly,
                             val monthly : ItemMonthly)
