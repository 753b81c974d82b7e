/*
 * Turns the four monthly horoscope entries into display rows. Each row combines an entry's date
 * and text with a fixed drawable and string resource.
 */
package com.welratec.android.rest.pojo.response.horoscope

import com.welratec.android.R
import com.welratec.android.model.HoroscopeItem

import java.util.ArrayList

/**
 * ItemMonthly POJO for response for horoscopes request
 */
data class ItemMonthly(val monthlyGeneralHoroscope: Item,
                       val monthlyLoveHoroscope: Item,
                       val monthlyMoneyHoroscope: Item,
                       val monthlyCareerHoroscope: Item) {
    /**
     * Returns a fresh list of exactly four rows per call, ordered general, love, money, career. It
     * uses the same icons in the same order as ItemDaily.getDataForAdapter, and only the titles
     * differ.
     */
    fun getDataForAdapter() : ArrayList<HoroscopeItem> {
        val list = ArrayList<HoroscopeItem>()
        list.add(HoroscopeItem(R.drawable.ic_horoscope_sun, R.string.title_horoscope_monthly,
                monthlyGeneralHoroscope.date, monthlyGeneralHoroscope.text))
        list.add(HoroscopeItem(R.drawable.ic_horoscope_love, R.string.title_horoscope_monthly_love,
                monthlyLoveHoroscope.date, monthlyLoveHoroscope.text))
        list.add(HoroscopeItem(R.drawable.ic_horoscope_money, R.string.title_horoscope_monthly_money,
                monthlyMoneyHoroscope.date, monthlyMoneyHoroscope.text))
        list.add(HoroscopeItem(R.drawable.ic_horoscope_career, R.string.title_horoscope_monthly_career,
                monthlyCareerHoroscope.date, monthlyCareerHoroscope.text))
        return list
    }
}
