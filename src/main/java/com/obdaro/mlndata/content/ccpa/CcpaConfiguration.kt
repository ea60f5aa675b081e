/*
 * Builds an immutable CCPA configuration from the current settings, with defaults: not live unless
 * CCPA_LIVE parses as true, a fixed control text, an empty summary and no controls URL. Each from
 * call reads the settings anew, so one built before loading is not live.
 */
package com.obdaro.mlndata.content.ccpa

import com.obdaro.mlndata.content.SettingRetriever
import com.obdaro.mlndata.content.util.RxDataUtils

/**
 * The California privacy (CCPA) configuration from the app's settings.
 */
class CcpaConfiguration(val isLive: Boolean, val settingsText: SettingsText, val controlsUrl: String?) {
    class SettingsText(val controlSettingText: String, val controlSummary: String)

    companion object {
        @JvmStatic
        fun from(settings: SettingRetriever) = CcpaConfiguration(
            settings.getSettingForKey("CCPA_LIVE", RxDataUtils.STRING_AS_BOOLEAN).or(false),
            SettingsText(
                settings.getSettingForKey("CCPA_CONTROL_TEXT").or("Do Not Sell My Personal Information"),
                settings.getSettingForKey("CCPA_CONTROL_SUMMARY").or("")
            ),
            settings.getSettingForKey("CCPA_CONTROLS_URL").orNull()
        )
    }
}
