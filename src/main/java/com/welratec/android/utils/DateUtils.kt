/*
 * Formats and reformats date-time strings with SimpleDateFormat in the device's default locale,
 * creating a new formatter on each call.
 */
package com.welratec.android.utils

import java.text.SimpleDateFormat
import java.util.Locale

object DateUtils {

    fun getDateTimeNow(pattern: String): String = SimpleDateFormat(pattern, Locale.getDefault()).format(System.currentTimeMillis())

    fun dateTimeFormat(time: Long, pattern: String): String = SimpleDateFormat(pattern, Locale.getDefault()).format(time)

    /**
     * Parses src with patternSrc and then formats the result with patternDst; text that cannot be
     * parsed throws ParseException.
     */
    fun changeFormat(src: String, patternSrc: String, patternDst: String): String = SimpleDateFormat(patternDst, Locale.getDefault()).format(
            SimpleDateFormat(patternSrc, Locale.getDefault()).parse(src)
    )
}
