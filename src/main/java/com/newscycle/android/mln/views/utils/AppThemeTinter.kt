package com.newscycle.android.mln.views.utils

import android.app.Activity
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import androidx.appcompat.widget.Toolbar

/**
 * The app's theme colour. Normally the toolbar is filled with [color] and its icons are white;
 * inverted, the toolbar is white and its icons take [color].
 */
class AppThemeTinter(val color: Int, val isInverted: Boolean) {
    private val iconColor get() = if (isInverted) color else Color.WHITE

    fun invertibleColorFilter(): ColorFilter = PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN)

    fun tintActivity(activity: Activity, toolbar: Toolbar?) {
        val background = if (isInverted) Color.WHITE else color
        toolbar?.setBackgroundColor(background)
        toolbar?.overflowIcon?.colorFilter = invertibleColorFilter()
        activity.window.statusBarColor = color
    }
}
