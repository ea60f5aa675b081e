/*
 * Opens the settings screen from the home screen's toolbar and drives its preference rows: push
 * alert switches, weather units and autoplay, the about links, the rows that differ for app 1234,
 * the version-tap countdown to debug mode and the feedback e-mail. settings() stores the fragment
 * in f, and p, click and pick read from it, so one of open or settings must run before they do.
 * Started intents are caught by TestApp and reduced by next() to a short pair, which makes each
 * expected destination a single comparison. The feedback test also swaps the storage state and the
 * default uncaught exception handler to check the log attachment and what happens when the screen
 * is left early.
 */
package com.obdaro.android.mln.app.fragment

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.SwitchPreference
import com.obdaro.android.mln.R
import com.obdaro.android.mln.TestApp
import com.obdaro.android.mln.app.activity.HomeScreenActivity
import com.obdaro.android.mln.app.activity.SettingsActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.content.data.PushType
import com.obdaro.android.mln.debug.DebugActivity
import com.obdaro.android.mln.debug.DebugUtils
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.mln.video.ExoUtils
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {
    private val app get() = TestApp.app
    /**
     * Set by settings(); reading it first throws UninitializedPropertyAccessException.
     */
    private lateinit var f: SettingsFragment

    private fun settings(home: HomeScreenActivity): SettingsFragment {
        // Runs the settings menu action through the toolbar's menu, as a user tap would, and then
        // follows the started SettingsActivity.
        home.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_setting_id, 0)
        // single fails unless the settings activity holds exactly one fragment.
        f = TestApp.followNext<SettingsActivity>().supportFragmentManager.fragments.single() as SettingsFragment
        return f
    }

    private fun open(appId: String? = null): HomeScreenActivity {
        // The app id is set before the home screen launches, so home and settings both reflect
        // that app.
        appId?.let { MobileLocalNews.getInstance(app).setAppId(it) }
        return TestApp.launchHome().also { settings(it) }
    }

    /**
     * Looks preferences up by the string resource that holds their key; !! fails the test when no
     * row has that key, and T is an unchecked cast.
     */
    private fun <T : Preference> p(key: Int): T = f.findPreference(app.getString(key))!!

    private fun click(key: Int) = p<Preference>(key).performClick()

    private fun pick(key: Int, value: String) =
        p<ListPreference>(key).run { if (callChangeListener(value)) this.value = value }

    private fun summaries() =
        listOf(R.string.PREFS_SETTING_WEATHER_UNITS, R.string.cnt_autoplay).map { p<Preference>(it).summary }

    /**
     * Reduces the next started intent to (short class name, or action when there is no component)
     * and (data string, or the value of its only extra). For example, an intent for
     * PushCustomizationActivity whose one extra is PushType.NEWS becomes
     * ("PushCustomizationActivity", NEWS). single() fails if there is more than one extra, and !!
     * fails if no intent was started.
     */
    private fun next(): Pair<String?, Any?> = TestApp.nextStartedIntent()!!.let { i ->
        (i.component?.className?.substringAfterLast('.') ?: i.action) to
            (i.dataString ?: i.extras?.run { get(keySet().single()) })
    }

    private fun view(a: Activity) = a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)

    /**
     * The next activity's root view must be a WebView; the result is the URL it last loaded.
     */
    private fun ccpaUrl() = shadowOf(view(TestApp.followNext()) as WebView).lastLoadedUrl

    @Test // news alerts switch opts in and out, system settings, alert customization
    fun pushRows() {
        open()
        // Destructures the three switches in the order listed: news alerts, sound, vibrate.
        val (sw, sound, vibrate) = listOf(R.string.ns_news_alerts, R.string.PREFS_SETTINGS_NOTIFICATION_SOUND,
            R.string.PREFS_SETTINGS_NOTIFICATION_VIBRATE).map { p<SwitchPreference>(it) }
        assertTrue(p<Preference>(R.string.PREFS_PUSH_CATEGORY).isVisible && sw.isChecked && sound.isEnabled)
        sw.performClick()
        // Turning news alerts off opts out of push and disables the sound and vibrate switches
        // that depend on it.
        assertFalse(sw.isChecked || MobileLocalNews.getPushModule().isOptedIn() || sound.isEnabled || vibrate.isEnabled)
        sw.performClick()
        assertTrue(MobileLocalNews.getPushModule().isOptedIn() && sound.isEnabled && vibrate.isEnabled)
        click(R.string.ns_system_settings)
        // The system notification settings intent carries the package name as its only extra.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS to app.packageName, next())
        click(R.string.ns_customize_alerts)
        assertEquals("PushCustomizationActivity" to PushType.NEWS, next())
    }

    @Test // weather units and autoplay are stored, summarised and shown again
    fun unitsAndAutoplay() {
        val home = open()
        // Defaults before any choice: Fahrenheit and autoplay off.
        assertEquals(listOf("°F", "Off"), summaries())
        pick(R.string.PREFS_SETTING_WEATHER_UNITS, "METRIC")
        pick(R.string.cnt_autoplay, "enabled")
        assertEquals(listOf("°C", "On"), summaries())
        // "enabled" turns autoplay on without any network check.
        assertTrue(ExoUtils.getAutoPlay(app))
        // Reopening settings on the same home screen shows the stored values again.
        settings(home)
        assertEquals(listOf("°C", "On"), summaries())
        pick(R.string.cnt_autoplay, "wifi_only")
        assertEquals("Wi-Fi only", summaries()[1])
        pick(R.string.cnt_autoplay, "disabled")
        assertFalse(ExoUtils.getAutoPlay(app))
    }

    @Test // help, terms, CCPA privacy rows, open source and development team
    fun aboutRows() {
        open()
        click(R.string.PREFS_HELP)
        assertEquals(Intent.ACTION_VIEW to "https://station.example/faq", next())
        click(R.string.PREFS_TERMS_OF_SERVICE)
        assertEquals(Intent.ACTION_VIEW to "https://station.example/terms", next())
        assertEquals("Do Not Sell My Info", p<Preference>(R.string.PREFS_PRIVACY_CONTROLS).title)
        click(R.string.PREFS_PRIVACY_CONTROLS)
        // The privacy controls row loads its page in an in-app WebView rather than sending an
        // intent.
        assertEquals("https://station.example/ccpa", ccpaUrl())
        click(R.string.PREFS_PRIVACY_POLICY)
        assertEquals("https://station.example/privacy", ccpaUrl())
        click(R.string.PREFS_OPEN_SOURCE_SOFTWARE)
        // The open-source row starts OssInfoActivity with no data or extras, so the second value
        // is null.
        assertEquals("OssInfoActivity" to null, next())
        click(R.string.PREFS_DEVELOPMENT_TEAM)
        assertEquals(Intent.ACTION_VIEW to "http://www.vendor.example", next())
    }

    @Test // app 1234: no push or weather rows, no help URL, no CCPA
    fun withoutPushHelpOrCcpa() {
        // App 1234 has no push, weather or CCPA configuration.
        open("1234")
        val hidden = listOf(R.string.PREFS_PUSH_CATEGORY, R.string.PREFS_SETTING_WEATHER_UNITS, R.string.PREFS_PRIVACY_CONTROLS)
        assertFalse(hidden.any { p<Preference>(it).isVisible })
        click(R.string.PREFS_HELP)
        // With no help URL, a toast reports it and no intent is started.
        assertEquals("Unable to open FAQ Page. Url missing.", ShadowToast.getTextOfLatestToast())
        assertNull(TestApp.nextStartedIntent())
        click(R.string.PREFS_PRIVACY_POLICY)
        // For this app the privacy policy opens in an external viewer rather than the WebView used
        // for app 3584.
        assertEquals(Intent.ACTION_VIEW to "https://valley.example/privacy", next())
        // Calls the fragment's click handler directly; for app 1234 the customise-alerts row leads
        // to WEATHER customisation.
        f.onPreferenceClick(p(R.string.ns_customize_alerts))
        assertEquals("PushCustomizationActivity" to PushType.WEATHER, next())
    }

    @Test // version taps count down to debug mode, which shows the debug menu
    fun versionTapsAndDebugMenu() {
        open()
        val debugRows = listOf(R.string.PREFS_DEBUG_MENU_KEY, R.string.PREFS_FEEDBACK_KEY).map { p<Preference>(it) }
        assertFalse(debugRows.any { it.isVisible })
        val build = "Built February 12 2020 (build 18)"
        // Taps the version row 11 times and collects the latest toast after each tap.
        val toasts = (1..11).map { click(R.string.PREFS_APP_VERSION); ShadowToast.getTextOfLatestToast() }
        val countdown = (3 downTo 1).map { "$it taps from debug mode" }
        // Taps 1–6 show the build line, taps 7–9 count down 3, 2, 1, tap 10 enables debug mode,
        // and tap 11 shows the build line again.
        assertEquals(List(6) { build } + countdown + "Debug mode enabled" + build, toasts)
        // Entering debug mode makes the debug menu and feedback rows visible and sets the
        // session's debug flag.
        assertTrue(debugRows.all { it.isVisible } && MLNSession.getExistingInstance(app).inDebugMode())
        click(R.string.PREFS_DEBUG_MENU_KEY)
        val debug = TestApp.followNext<DebugActivity>()
        // The debug screen's root view is a TextView holding the same text blob that DebugUtils
        // builds.
        assertEquals(DebugUtils.getDebugTextBlob(debug).toString(), (view(debug) as TextView).text.toString())
    }

    /**
     * Taps feedback, waits for the chooser intent, and returns the e-mail intent wrapped in its
     * EXTRA_INTENT after checking its single recipient and that the body ends with the debug blob.
     */
    private fun mail(): Intent {
        click(R.string.PREFS_FEEDBACK_KEY)
        val chooser = TestApp.waitFor("the e-mail") { TestApp.nextStartedIntent() }
        return chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.also {
            assertEquals("help@station.example", it.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
            assertTrue(it.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(DebugUtils.getDebugTextBlob(f.activity).toString()))
        }
    }

    @Test // feedback e-mails support with the debug text and the log file, or without it when there is no storage
    fun feedback() {
        val home = TestApp.launchHome()
        // Debug mode is on before the settings screen opens, so the feedback row is visible.
        MLNSession.getExistingInstance(app).setDebugMode(true)
        settings(home)
        val log = mail().getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.maxmediava.id3584.fileprovider", log.authority)
        // The attached URI names a file in the app's external "logs" directory, and its text
        // contains "] PIDS [".
        assertTrue(File(app.getExternalFilesDir("logs"), log.lastPathSegment!!).readText().contains("] PIDS ["))
        // With the storage state unknown, the e-mail is still sent but with no attachment, and a
        // toast reports it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN)
        assertNull(mail().getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        assertEquals("Unable to get log files", ShadowToast.getTextOfLatestToast())

        // leaving the screen while the log is written sends nothing and does not crash
        var crash: Throwable? = null
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Any exception thrown on a background thread is kept in crash instead of failing the test
        // run.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crash = e }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val logs = app.getExternalFilesDir("logs")!!
        // Counts the existing log files, so a new one can be detected after the tap.
        val written = logs.list()!!.size
        click(R.string.PREFS_FEEDBACK_KEY)
        // Removes the fragment right after the tap, while the log is still being written.
        f.parentFragmentManager.beginTransaction().remove(f).commitNow()
        // Polls until a new file appears, which shows the write went ahead after the fragment was
        // removed.
        TestApp.waitFor("the log file") { logs.list()!!.size.takeIf { it > written } }
        Thread.sleep(500)
        // The sleep lets the background work finish, and idling the main looper runs anything it
        // posted back.
        ShadowLooper.idleMainLooper()
        Thread.setDefaultUncaughtExceptionHandler(handler)
        // Passes only if nothing crashed and no e-mail intent was started.
        assertNull(crash ?: TestApp.nextStartedIntent())
    }
}
