package com.obdaro.android.mln.app.presenter

import android.content.SharedPreferences
import com.obdaro.android.mln.push.PushModule
import com.obdaro.mlndata.content.SettingRetriever
import com.obdaro.mlndata.content.ccpa.CcpaConfiguration
import com.obdaro.mlndata.content.util.RxDataUtils
import com.obdaro.mlndata.weather.service.WeatherService.Units

/**
 * Decides from the loaded app's settings and push support what the settings screen shows, and
 * stores the user's choices.
 */
class SettingsPresenter(
    private val settings: SettingRetriever,
    private val pushModule: PushModule,
    private val prefs: SharedPreferences,
    private val unitsKey: String,
    private val autoPlayKey: String,
    private val defaultAutoPlay: String
) {
    interface SettingsView {
        fun hideDoAppBranding(shouldHide: Boolean)
        fun hidePushPreference()
        fun hideSoundVibrate()
        fun hideTopics()
        fun hidePushSwitch()
        fun hidePushSettings()
        fun setPushEnabled(shouldEnable: Boolean)
        fun setPushOptionsEnabled(shouldEnable: Boolean)
        fun hideWeatherPreference()
        fun updateSelectedUnits(units: Units)
        fun updateAutoPlay(autoPlayValue: String)
        fun setDebugMode(shouldShow: Boolean)
        fun configureCcpa(config: CcpaConfiguration)
    }

    private var view: SettingsView? = null
    private var debugMode = false

    fun attachView(view: SettingsView) {
        this.view = view
        view.hideDoAppBranding(settings.getSettingForKey("HIDE_DO_BRANDING", RxDataUtils.STRING_AS_BOOLEAN).or(false))
        if (pushModule.doesAppSupportPush()) {
            val optedIn = pushModule.isOptedIn()
            view.setPushEnabled(optedIn)
            view.setPushOptionsEnabled(optedIn)
            if (!settings.getSettingForKey("PUSH_TOPICS").isPresent) {
                view.hideTopics()
            }
        } else {
            view.hidePushPreference()
        }
        if (settings.getSettingForKey("HIDE_WEATHER_WIDGET", RxDataUtils.STRING_AS_BOOLEAN).or(false)) {
            view.hideWeatherPreference()
        }
        view.updateSelectedUnits(Units.valueOf(prefs.getString(unitsKey, null) ?: Units.IMPERIAL.name))
        view.updateAutoPlay(prefs.getString(autoPlayKey, null) ?: defaultAutoPlay)
        view.setDebugMode(debugMode)
        view.configureCcpa(CcpaConfiguration.from(settings))
    }

    fun detachView() {
        view = null
    }

    fun setDebugMode(debugMode: Boolean) {
        this.debugMode = debugMode
        view?.setDebugMode(debugMode)
    }

    fun setPushEnabled(enabled: Boolean) {
        view?.setPushOptionsEnabled(enabled)
    }

    fun setWeatherUnits(units: Units) {
        prefs.edit().putString(unitsKey, units.name).apply()
        view?.updateSelectedUnits(units)
    }

    fun setAutoPlay(autoPlayValue: String) {
        prefs.edit().putString(autoPlayKey, autoPlayValue).apply()
        view?.updateAutoPlay(autoPlayValue)
    }
}
