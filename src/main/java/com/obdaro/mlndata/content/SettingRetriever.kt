package com.obdaro.mlndata.content

import com.google.common.base.Optional
import org.json.JSONObject
import rx.functions.Func1

/**
 * The loaded app's settings, a flat JSON object of string values from the MLN API.
 */
class SettingRetriever {
    private var settings: Map<String, String> = emptyMap()
    var isLoaded = false
        private set

    fun setSettings(json: String) {
        val obj = JSONObject(json)
        // Invalid JSON throws before anything is assigned, so the old settings and isLoaded stay
        // as they were.
        settings = obj.keys().asSequence().associateWith { obj.getString(it) }
        isLoaded = true
    }

    fun getSettingForKey(key: String): Optional<String> = Optional.fromNullable(settings[key])

    /**
     * The result is empty when the key is missing. The transform runs only on a present value.
     */
    fun <T> getSettingForKey(key: String, transform: Func1<String, T>): Optional<T> =
        getSettingForKey(key).transform { transform.call(it!!) }
}
