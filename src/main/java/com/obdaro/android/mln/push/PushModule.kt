package com.obdaro.android.mln.push

import android.content.SharedPreferences
import com.obdaro.mlndata.content.SettingRetriever
import com.obdaro.mlndata.content.util.RxDataUtils
import rx.Observable
import rx.subjects.PublishSubject

/**
 * Push support of the loaded app (its PUSH_ENABLED setting) and the user's opt-in, stored under
 * the news alerts switch's key. The push service itself is not part of this build: it would hand
 * arriving messages to [onNotification].
 */
class PushModule(
    private val settings: SettingRetriever,
    private val prefs: SharedPreferences,
    private val optInKey: String
) {
    /**
     * Only subscribers present when onNotification runs receive a message. Earlier messages are
     * not replayed.
     */
    private val notifications = PublishSubject.create<String>()
    val notificationObservable: Observable<String> = notifications

    /**
     * A missing setting, or any value other than "true" in any letter case, means no push support.
     */
    fun doesAppSupportPush(): Boolean =
        settings.getSettingForKey("PUSH_ENABLED", RxDataUtils.STRING_AS_BOOLEAN).or(false)

    /**
     * The user counts as opted in until it is turned off.
     */
    fun isOptedIn(): Boolean = prefs.getBoolean(optInKey, true)

    fun setOptedIn(optedIn: Boolean) = prefs.edit().putBoolean(optInKey, optedIn).apply()

    fun onNotification(message: String) = notifications.onNext(message)
}
