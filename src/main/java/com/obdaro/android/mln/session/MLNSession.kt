/*
 * Keeps one application-wide session that forwards attach, session start, activity changes and
 * events to each recorder in its list, which here holds a single FirebaseAnalyticsRecorder.
 * getInstance builds a session on the application context and stores it; getExistingInstance
 * returns the stored one and throws until getInstance has run. startSession gives a new random id
 * on every call, and the debug-mode flag lives in shared preferences, not in the session object.
 */
package com.obdaro.android.mln.session

import android.app.Activity
import android.content.Context
import com.obdaro.android.mln.BuildConfig
import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.session.events.BaseEventRecorder
import com.obdaro.android.mln.session.events.Event
import com.obdaro.android.mln.session.firebase.FirebaseAnalyticsRecorder
import com.obdaro.android.mln.session.firebase.FirebaseEvents
import java.util.UUID

/**
 * The user's session: owns the event recorders, starts a new session id at each app load and
 * hands them every activity change and recorded event.
 */
class MLNSession private constructor(private val context: Context) : ReadableSessionInfo {
    private val recorders: List<BaseEventRecorder> = listOf(FirebaseAnalyticsRecorder())
    val eventFactory = EventFactory()
    override var sessionId: String? = null
        private set
    /**
     * Read from the application on each access, so a changed app id shows without a new session.
     */
    override val appId: String get() = MobileLocalNews.getInstance(context).appId

    /**
     * Read on each use, falling back to the app_name resource while settings are not loaded or
     * lack APP_NAME.
     */
    private val appName: String
        get() = MobileLocalNews.getSettingRetriever().getSettingForKey("APP_NAME")
            .or(context.getString(R.string.app_name))

    init {
        // Runs at construction, so recorders attach with whatever appName the settings give at
        // that moment.
        recorders.forEach { it.attach(context, appName, BuildConfig.VERSION_NAME) }
    }

    fun startSession(context: Context) {
        // A new UUID at each call, so every app load counts as a new session; sessionId stays null
        // until the first call.
        sessionId = UUID.randomUUID().toString()
        recorders.forEach { it.startSession(context, appName, BuildConfig.VERSION_NAME, this) }
    }

    fun onActivityCreated(activity: Activity) = recorders.forEach { it.onActivityCreated(activity) }

    fun onActivityDestroyed(activity: Activity) = recorders.forEach { it.onActivityDestroyed(activity) }

    fun recordEvent(event: Event) = recorders.forEach { it.onEvent(event) }

    fun inDebugMode(): Boolean = MobileLocalNews.getSharedPreferences(context).getBoolean(DEBUG_MODE, false)

    fun setDebugMode(debugMode: Boolean) =
        MobileLocalNews.getSharedPreferences(context).edit().putBoolean(DEBUG_MODE, debugMode).apply()

    class EventFactory {
        fun createFrontPageViewEvent(): Event = FirebaseEvents.Screen("Front Page")
    }

    companion object {
        private const val DEBUG_MODE = "debug_mode"
        /**
         * Replaced by each getInstance call, so only the latest session is reachable.
         */
        private var instance: MLNSession? = null

        /** Creates the application's session; called once as the application starts. */
        @JvmStatic
        fun getInstance(context: Context): MLNSession =
            MLNSession(context.applicationContext).also { instance = it }

        /**
         * The context appears only in the exception message.
         */
        @JvmStatic
        fun getExistingInstance(context: Context?): MLNSession =
            checkNotNull(instance) { "No session for $context" }
    }
}
