/*
 * Shows the CCPA privacy-controls dialog at most once per install, and only when the CCPA_LIVE
 * setting reads true, so settings must already be loaded or the dialog is skipped. Its positive
 * button opens the CONTROLS page of CcpaActivity with fromSettings false.
 */
package com.obdaro.android.mln.application

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.obdaro.android.mln.settings.ccpa.CcpaActivity
import com.obdaro.mlndata.content.ccpa.CcpaConfiguration

/**
 * Popups shown at launch: once per install, the CCPA privacy controls when they are live.
 */
object UserPopups {
    private const val CCPA_POPUP_SHOWN = "ccpa_popup_shown"

    @JvmStatic
    fun launchUserPopups(activity: Activity) {
        val prefs = MobileLocalNews.getSharedPreferences(activity)
        val config = CcpaConfiguration.from(MobileLocalNews.getSettingRetriever())
        if (!config.isLive || prefs.getBoolean(CCPA_POPUP_SHOWN, false)) {
            return
        }
        // The flag is stored before the dialog shows, so a dismissed or cancelled dialog is not
        // offered again.
        prefs.edit().putBoolean(CCPA_POPUP_SHOWN, true).apply()
        AlertDialog.Builder(activity)
            .setTitle(config.settingsText.controlSettingText)
            .setMessage(config.settingsText.controlSummary)
            .setPositiveButton(config.settingsText.controlSettingText) { _, _ ->
                activity.startActivity(CcpaActivity.newIntent(activity, CcpaActivity.CcpaPage.CONTROLS, false))
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
