/*
 * Maps the four daily horoscope entries of a response into display rows. Each row pairs an entry's
 * date and text with a fixed icon and title resource.
 */
package com.welratec.android.rest.pojo.response.horoscope

import com.welratec.android.R
import com.welratec.android.model.HoroscopeItem

import java.util.ArrayList

/**
 * ItemDaily POJO for response for horoscopes request
 */
data class ItemDaily(val dailyHoroscope: Item,
                     val loveHoroscope: Item,
                     val dailyMoneyHoroscope: Item,
                     val dailyCareerHoroscope: Item) {
    /**
     * Builds a new list on every call, always with four rows in the order general, love, money,
     * career, so a caller can change it without touching this object.
     */
    fun getDataForAdapter() : ArrayList<HoroscopeItem> {
        val list = ArrayList<HoroscopeItem>()
        list.add(HoroscopeItem(R.drawable.ic_horoscope_sun, R.string.title_daily_horoscope,
                dailyHoroscope.date, dailyHoroscope.text))
        list.add(HoroscopeItem(R.drawable.ic_horoscope_love, R.string.title_horoscope_daily_love,
                loveHoroscope.date, loveHoroscope.text))
        list.add(HoroscopeItem(R.drawable.ic_horoscope_money, R.string.title_horoscope_daily_money,
                dailyMoneyHoroscope.date, dailyMoneyHoroscope.text))
        list.add(HoroscopeItem(R.drawable.ic_horoscope_career, R.string.title_horoscope_daily_career,
                dailyCareerHoroscope.date, dailyCareerHoroscope.text))
        return list
    }
}
