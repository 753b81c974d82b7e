/*
 * Holds four weekly readings (general, love, money and career) and turns them into display rows.
 * Each row pairs a fixed drawable and string resource with that reading's date and text.
 */
package com.welratec.android.rest.pojo.response.horoscope

import com.welratec.android.R
import com.welratec.android.model.HoroscopeItem

data class ItemWeekly(
    val weeklyHoroscope: Item,
    val weeklyLoveHoroscope: Item,
    val weeklyMoneyHoroscope: Item,
    val weeklyCareerHoroscope: Item,
) {
    /**
     * Each call builds a new list of exactly four entries in a fixed order: general, then love,
     * money and career. Callers can change the returned list without affecting this object.
     */
    fun getDataForAdapter(): ArrayList<HoroscopeItem> {
        return ArrayList<HoroscopeItem>().apply {
            add(
                HoroscopeItem(
                    R.drawable.ic_horoscope_sun,
                    R.string.title_weekly_horoscope,
                    weeklyHoroscope.date,
                    weeklyHoroscope.text
                )
            )

            add(
                HoroscopeItem(
                    R.drawable.ic_horoscope_love,
                    R.string.title_horoscope_weekly_love,
                    weeklyLoveHoroscope.date,
                    weeklyLoveHoroscope.text
                )
            )

            add(
                HoroscopeItem(
                    R.drawable.ic_horoscope_money,
                    R.string.title_horoscope_weekly_money,
                    weeklyMoneyHoroscope.date,
                    weeklyMoneyHoroscope.text
                )
            )

            add(
                HoroscopeItem(
                    R.drawable.ic_horoscope_career,
                    R.string.title_horoscope_weekly_career,
                    weeklyCareerHoroscope.date,
                    weeklyCareerHoroscope.text
                )
            )
        }
    }
}
