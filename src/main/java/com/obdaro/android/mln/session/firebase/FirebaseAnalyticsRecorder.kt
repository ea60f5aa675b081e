/*
 * Sends app events to Firebase Analytics as screen names and named events with parameter bundles.
 * attach or startSession must run first: setup stores the FirebaseAnalytics instance and the app
 * name, and until then logScreen and logEvent return without logging anything. Activity lifecycle
 * callbacks keep track of the current activity, which screen logging needs. onEvent maps each
 * known event subtype to an event name and a bundle of parameters, with string values trimmed by
 * string, and reports any other subtype only to Timber.
 */
package com.obdaro.android.mln.session.firebase

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.session.ReadableSessionInfo
import com.obdaro.android.mln.session.events.BaseEventRecorder
import com.obdaro.android.mln.session.events.Event
import com.google.firebase.analytics.FirebaseAnalytics
import com.newscycle.android.mln.kotlin.extensions.WeakRef
import timber.log.Timber
import java.util.concurrent.TimeUnit

class FirebaseAnalyticsRecorder : BaseEventRecorder() {
    private var firebase: FirebaseAnalytics? = null
    private var appName: String? = null
    private var currentActivity: Activity? by WeakRef()

    companion object {
        private const val SCROLL_DISTANCE = "scroll_distance"
        private const val APP_NAME = "app_name"
        private const val APP_ID = "app_id"
        private const val PAYWALL_STATUS = "paywall_status"
        private const val PAYWALL = "paywall"
        private const val OPEN_TO = "open_to"
        private const val LEAVE_GROUP = "leave_group"
        private const val SCROLL_CONTENT = "scroll_content"
    }

    override fun attach(context: Context, appName: String, appVersion: String) {
        super.attach(context, appName, appVersion)
        setup(context, appName, appVersion)
    }

    override fun startSession(context: Context, appName: String, appVersion: String, info: ReadableSessionInfo?) {
        super.startSession(context, appName, appVersion, info)
        setup(context, appName, appVersion)
    }

    /**
     * Runs from both attach and startSession, so it can run more than once; each run sets the user
     * properties again and replaces the stored instance and app name. The session timeout is 10
     * minutes, passed as 600000 milliseconds.
     */
    private fun setup(context: Context, appName: String, appVersion: String) {
        Timber.d("Initialized firebase for $appName($appVersion)")
        val firebase = FirebaseAnalytics.getInstance(context)
        firebase.setUserProperty(APP_NAME, appName)
        firebase.setUserProperty(APP_ID, MobileLocalNews.DEFAULT_APP_ID)
        firebase.setSessionTimeoutDuration(TimeUnit.MINUTES.toMillis(10)) // 10 minutes
        this.firebase = firebase
        this.appName = appName
    }

    override fun onActivityCreated(activity: Activity) {
        super.onActivityCreated(activity)
        currentActivity = activity
    }

    override fun onActivityDestroyed(activity: Activity) {
        super.onActivityDestroyed(activity)
        // The activity is cleared only if it is the one stored, so destroying an older activity
        // after a newer one was created keeps the newer one.
        if (currentActivity == activity) {
            currentActivity = null
        }
    }

    override fun onEvent(event: Event) {
        super.onEvent(event)
        // The when below has no Screen branch, so a Screen event that matches no other branch also
        // reaches its else branch and is reported as ignored.
        if (event is FirebaseEvents.Screen) {
            logScreen(event.screenName)
        }

        when (event) {
            is FirebaseEvents.AppOpen -> logEvent(FirebaseAnalytics.Event.APP_OPEN) {
                string(it, OPEN_TO, event.openToName)
            }
            is FirebaseEvents.Paywall -> logEvent(PAYWALL) {
                string(it, PAYWALL_STATUS, event.paywallStatus)
            }
            is FirebaseEvents.ChangeGroup -> logEvent(if (event.isJoining) FirebaseAnalytics.Event.JOIN_GROUP else LEAVE_GROUP) {
                string(it, FirebaseAnalytics.Param.GROUP_ID, event.group)
            }
            is FirebaseEvents.Share -> logEvent(FirebaseAnalytics.Event.SHARE) {
                string(it, FirebaseAnalytics.Param.ITEM_ID, event.shareId)
                string(it, FirebaseAnalytics.Param.CONTENT_TYPE, "news")
                string(it, FirebaseAnalytics.Param.METHOD, "android")
            }
            is FirebaseEvents.ViewContent -> logEvent(FirebaseAnalytics.Event.VIEW_ITEM) {
                string(it, FirebaseAnalytics.Param.ITEM_ID, event.contentId)
                string(it, FirebaseAnalytics.Param.ITEM_NAME, event.contentName)
                string(it, FirebaseAnalytics.Param.ITEM_CATEGORY, event.contentCategory)
                // TODO Missing quantities
                // Missing price/currency
                string(it, FirebaseAnalytics.Param.CONTENT_TYPE, event.contentType.name.lowercase())
            }
            is FirebaseEvents.SelectContent -> logEvent(FirebaseAnalytics.Event.SELECT_CONTENT) {
                string(it, FirebaseAnalytics.Param.ITEM_ID, event.contentId)
                string(it, FirebaseAnalytics.Param.CONTENT_TYPE, event.contentType.name.lowercase())
            }
            is FirebaseEvents.ScrollContent -> logEvent(SCROLL_CONTENT) {
                string(it, FirebaseAnalytics.Param.ITEM_ID, event.contentId)
                string(it, FirebaseAnalytics.Param.CONTENT_TYPE, event.contentType.name.lowercase())
                // Distance is stored as a long and does not pass through string, so no length cap
                // applies to it.
                it.putLong(SCROLL_DISTANCE, event.distance)
            }
            else -> Timber.v("Ignoring unknown event %s", event::class.java.simpleName)
        }
    }

    private fun logScreen(screenName: String) {
        val activity = currentActivity ?: return
        val firebase = firebase ?: return
        // Names of 100 characters or more are cut down to their last 99 characters, not the
        // first, so the most specific part of the name is kept.
        val clippedScreenName = when {
            // For a 150-character name, the substring starts at 150 - 99 = 51, keeping indices 51
            // to 149, which is 99 characters.
            screenName.length < 100 -> screenName
            else -> screenName.substring(screenName.length - 99)
        }

        Timber.v("Setting screen name to %s", clippedScreenName)
        firebase.setCurrentScreen(activity, clippedScreenName, null)
    }

    private inline fun logEvent(name: String, params: (Bundle) -> Unit) {
        // Before setup has run, both fields are null and the event is dropped without any log
        // line.
        val firebase = firebase ?: return
        val appName = appName ?: return

        Timber.v("Logging event $name")

        val bundle = Bundle()
        // app_name is put first, so a params block that writes the same key would overwrite it.
        bundle.putString(APP_NAME, appName)
        params(bundle)
        firebase.logEvent(name, bundle)
    }

    /**
     * Values shorter than 100 characters pass through unchanged. Longer ones keep their first 99
     * characters, so a 120-character value sends indices 0 to 98. logScreen keeps the end of the
     * name instead.
     */
    private fun string(b: Bundle, name: String, value: String) {
        val cappedValue = when {
            value.length < 100 -> value
            else -> value.subSequence(0, 99)
        }
        b.putString(name, cappedValue.toString())
    }
}
