package com.obdaro.android.mln.ads.mediation

import android.location.Location

/**
 * What an ad request is about: the section of the app and, when known, where the user is.
 */
data class AdTargeting(val categoryName: String?, val subcategoryName: String?, val location: Location?) {
    companion object {
        private val NOT_ALLOWED = Regex("[^a-z0-9]+")

        @JvmStatic
        fun frontpage(location: Location?) = AdTargeting("frontpage", null, location)

        /** Lower case letters and digits, other runs joined by "_"; null gives "". */
        @JvmStatic
        fun sanitize(value: String?): String = value?.lowercase()?.replace(NOT_ALLOWED, "_").orEmpty()
    }
}
