/*
 * Checks AdTag.renderUrl against a template holding every macro, once with full targeting and a
 * location and once for the front page without one.
 */
package com.obdaro.android.mln.ads.networks.vast

import android.location.Location
import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.obdaro.android.tools.data.NetworkUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric supplies android.location.Location, which plain JVM tests lack.
 */
@RunWith(RobolectricTestRunner::class)
class AdTagTest {
    // Every macro is filled URL-encoded; latitude and longitude only when a location is given.
    @Test
    fun renderUrl() {
        val tag = AdTag("[DEVICE_UA]/[APP_NAME]/[APP_BUNDLE]/[IP_ADDR]/[AD_IDFA]/[CATEGORY]/[SUBCATEGORY]/[LATITUDE]/[LONGITUDE]")
        // The IP part is taken from NetworkUtils, so the expected URL matches the machine running
        // the test.
        val start = "LocalApp%2F4/Sample+Radio/com.example.radioapp/" + NetworkUtils.getIPAddress(true) + "/a+b%2Fc/"
        val at = Location("t").apply { latitude = 40.5; longitude = -74.25 }
        // Category and subcategory are lower-cased with spaces, "&" and "/" runs turned into "_",
        // so "Local News & Weather" becomes "local_news_weather".
        assertEquals(start + "local_news_weather/high_school_sports/40.5/-74.25",
            tag.renderUrl("a b/c", AdTargeting("Local News & Weather", "High School/Sports", at)))
        // frontpage(null) gives category "frontpage", an empty subcategory and no location, so
        // both location macros stay in the URL as written.
        assertEquals(start + "frontpage//[LATITUDE]/[LONGITUDE]", tag.renderUrl("a b/c", AdTargeting.frontpage(null)))
    }
}
