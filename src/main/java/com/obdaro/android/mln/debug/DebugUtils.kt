/*
 * Builds a newline-separated plain-text report for support from the app resources, build config,
 * current session and device.
 */
package com.obdaro.android.mln.debug

import android.app.Activity
import android.os.Build
import com.obdaro.android.mln.BuildConfig
import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.session.MLNSession

object DebugUtils {
    /** What support needs to know about this install: app, version, app id, session and device. */
    @JvmStatic
    fun getDebugTextBlob(activity: Activity?): CharSequence {
        // A null activity throws IllegalStateException with this message instead of returning an
        // empty report.
        val context = checkNotNull(activity) { "No activity for the debug text" }
        // Throws if no session has been created yet; before startSession the session line prints
        // "null".
        val session = MLNSession.getExistingInstance(context)
        // A line reads like "Device: <maker> <model> (Android <release>, API <sdk>)", built from
        // android.os.Build fields.
        return StringBuilder()
            .append("App: ").append(context.getString(R.string.app_name)).append('\n')
            .append("Version: ").append(BuildConfig.VERSION_NAME).append('\n')
            .append("App id: ").append(session.appId).append('\n')
            .append("Session: ").append(session.sessionId).append('\n')
            .append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
            .append(" (Android ").append(Build.VERSION.RELEASE).append(", API ").append(Build.VERSION.SDK_INT).append(")\n")
    }
}
