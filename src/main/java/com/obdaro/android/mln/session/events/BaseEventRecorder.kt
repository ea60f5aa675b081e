/*
 * Gives recorders default behaviour: attach, startSession and onEvent log at verbose level through
 * Timber under the subclass's simple name, and the activity callbacks do nothing. Subclasses
 * override what they need.
 */
package com.obdaro.android.mln.session.events

import android.app.Activity
import android.content.Context
import com.obdaro.android.mln.session.ReadableSessionInfo
import timber.log.Timber

/**
 * Base of the session's event recorders; each step is logged and subclasses add their own work.
 */
open class BaseEventRecorder {
    open fun attach(context: Context, appName: String, appVersion: String) {
        Timber.v("%s attached for %s(%s)", javaClass.simpleName, appName, appVersion)
    }

    open fun startSession(context: Context, appName: String, appVersion: String, info: ReadableSessionInfo?) {
        // info may be null, in which case the log shows "null" as the session.
        Timber.v("%s session %s", javaClass.simpleName, info?.sessionId)
    }

    open fun onActivityCreated(activity: Activity) {}

    open fun onActivityDestroyed(activity: Activity) {}

    open fun onEvent(event: Event) {
        Timber.v("%s event %s", javaClass.simpleName, event)
    }
}
