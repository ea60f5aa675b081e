/*
 * Builds an ad request URL by replacing bracketed macro tokens in a template URL with URL-encoded
 * values. `AdTag` keeps the template, and `renderUrl` applies each replacement in turn and returns
 * a new string. The app name, bundle and IP are encoded once per instance, and the user agent once
 * per class.
 */
package com.obdaro.android.mln.ads.networks.vast

import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.obdaro.android.tools.data.NetworkUtils
import java.net.URLEncoder

class AdTag(val baseUrl: String) {
    companion object {
        private val USER_AGENT = encode("LocalApp/4")
        /**
         * Brackets are escaped so each token matches literally, and `replace` substitutes every
         * occurrence.
         */
        private val RE_DEVICE_UA = Regex("\\[DEVICE_UA\\]")
        private val RE_APP_NAME = Regex("\\[APP_NAME\\]")
        private val RE_APP_BUNDLE = Regex("\\[APP_BUNDLE\\]")
        private val RE_IP_ADDR = Regex("\\[IP_ADDR\\]")
        private val RE_AD_IDFA = Regex("\\[AD_IDFA\\]")
        private val RE_CATEGORY = Regex("\\[CATEGORY\\]")
        private val RE_SUBCATEGORY = Regex("\\[SUBCATEGORY\\]")
        private val RE_LATITUDE = Regex("\\[LATITUDE\\]")
        private val RE_LONGITUDE = Regex("\\[LONGITUDE\\]")

        private fun encode(value: String) = URLEncoder.encode(value, "utf-8")
    }

    private val appName = encode("Sample Radio")
    private val packageId = encode("com.example.radioapp")
    /**
     * The IP is read at construction, so later network changes need a new `AdTag`.
     */
    private val ipAddress = encode(NetworkUtils.getIPAddress(true))

    fun renderUrl(uuid: String, targeting: AdTargeting): String {
        // Provide the UUID, and device info to the ad tag URL
        var tag = baseUrl.replace(RE_APP_NAME, appName)
        tag = tag.replace(RE_DEVICE_UA, USER_AGENT)
        tag = tag.replace(RE_APP_BUNDLE, packageId)
        tag = tag.replace(RE_IP_ADDR, ipAddress)
        tag = tag.replace(RE_AD_IDFA, encode(uuid))


        // Provide category info to the ad tag URL
        tag = tag.replace(
            RE_CATEGORY,
            encode(AdTargeting.sanitize(targeting.categoryName))
        )
        // Values are sanitized before encoding.
        tag = tag.replace(
            RE_SUBCATEGORY,
            encode(AdTargeting.sanitize(targeting.subcategoryName))
        )

        // Provide location to the ad tag URL
        targeting.location?.let {
            // When location is null, both location tokens stay in the URL; otherwise -73.9 encodes
            // unchanged as "-73.9".
            tag = tag.replace(RE_LATITUDE, encode("${it.latitude}"))
            tag = tag.replace(RE_LONGITUDE, encode("${it.longitude}"))
        }

        // Tokens the template lacks are simply skipped.
        return tag
    }
}
