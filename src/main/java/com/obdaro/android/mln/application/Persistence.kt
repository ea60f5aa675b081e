package com.obdaro.android.mln.application

import android.content.SharedPreferences

/**
 * The app's own flags in the shared preferences, mostly set from the debug menu.
 */
object Persistence {
    private const val SHOW_HIDDEN_CONTENT = "show_hidden_content"
    /** The key of the developer settings row that sets the weather banner override. */
    const val DEBUG_WEATHER_BANNER = "debug_weather_banner"
    private const val DEBUG_TINT_INVERTED = "debug_tint_inverted"
    private const val DEBUG_TINT_COLOR = "debug_tint_color"

    fun shouldShowHiddenContent(prefs: SharedPreferences): Boolean =
        prefs.getBoolean(SHOW_HIDDEN_CONTENT, false)

    fun setShowHiddenContent(prefs: SharedPreferences, show: Boolean) =
        prefs.edit().putBoolean(SHOW_HIDDEN_CONTENT, show).apply()

    /** "true" or "false" as chosen in the developer settings; null follows the app's setting. */
    fun getDebugWeatherBannerOverride(prefs: SharedPreferences): Boolean? =
        prefs.getString(DEBUG_WEATHER_BANNER, null)?.toBooleanStrictOrNull()

    @JvmStatic
    fun getDebugTintOverride(prefs: SharedPreferences): Boolean = prefs.getBoolean(DEBUG_TINT_INVERTED, false)

    fun setDebugTintOverride(prefs: SharedPreferences, isInverted: Boolean) =
        prefs.edit().putBoolean(DEBUG_TINT_INVERTED, isInverted).apply()

    @JvmStatic
    fun getDebugColorOverride(prefs: SharedPreferences): String? = prefs.getString(DEBUG_TINT_COLOR, null)

    fun setDebugColorOverride(prefs: SharedPreferences, color: String) =
        prefs.edit().putString(DEBUG_TINT_COLOR, color).apply()
}
