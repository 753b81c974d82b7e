/*
 * Treats a profile as complete only when birth country, city and date are all non-null.
 */
package com.welratec.android.utils

import com.welratec.android.rest.pojo.response.user.FullUser

object UserUtils {
    fun isProfileCompleted(profile: FullUser): Boolean {
        return profile.profile.run {
            birthCountry != null && birthCity != null && birthDate != null
        }
    }
}
