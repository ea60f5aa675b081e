/*
 * Drives the home screen's toolbar menu under Robolectric and checks where each item leads: the
 * settings screen, a reload through the loading activity into a new session, hidden content, tint
 * colour and inversion, app selection and developer settings. Small extensions on
 * HomeScreenActivity look up and select menu items and read the toolbar colour, and selecting an
 * item also asserts that it was handled. A reload is followed by taking the next started activity
 * twice, with the loading screen first, and later checks run on the new home screen. The panel and
 * signIn helpers open the app selection fragment and fill its fields by position in its flattened
 * view tree, so they depend on that order.
 */
package com.obdaro.android.mln.app.activity

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import com.newscycle.android.mln.kotlin.extensions.allChildren
import com.obdaro.android.mln.R
import com.obdaro.android.mln.TestApp
import com.obdaro.android.mln.app.fragment.AppSelectionFragment
import com.obdaro.android.mln.app.fragment.SettingsFragment
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.mln.application.loading.AppLoadingActivity
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.tools.ColorPicker
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeScreenMenuTest {
    /**
     * A getter, so each use reads the app's shared preferences again rather than keeping one
     * instance.
     */
    private val prefs get() = MobileLocalNews.getSharedPreferences(TestApp.app)
    private fun HomeScreenActivity.item(id: Int) = findViewById<Toolbar>(R.id.toolbar).menu.findItem(id)
    /**
     * Asserts that the activity handled the item, so a menu entry with no handler fails here
     * rather than later.
     */
    private fun HomeScreenActivity.pick(id: Int) = assertTrue(onOptionsItemSelected(item(id)))
    /**
     * Casts the toolbar background to ColorDrawable, so a background of any other kind fails with
     * a ClassCastException.
     */
    private fun HomeScreenActivity.toolbarColor() = (findViewById<Toolbar>(R.id.toolbar).background as ColorDrawable).color
    /**
     * The first followed activity must be AppLoadingActivity and is dropped by let; the second,
     * typed by the return type, is the new home screen.
     */
    private fun reloaded(): HomeScreenActivity = TestApp.followNext<AppLoadingActivity>().let { TestApp.followNext() }
    private fun ColorPicker.hex() = findViewById<EditText>(R.id.picker_hex_edit)
    /**
     * Selecting the tint item opens a dialog, and the most recent dialog Robolectric saw is taken
     * to be the ColorPicker.
     */
    private fun picker(home: HomeScreenActivity) = home.pick(R.id.set_tint_color).let { ShadowDialog.getLatestDialog() as ColorPicker }

    /**
     * Selects the set-app-id item and returns every view under the single AppSelectionFragment;
     * single fails if that fragment is missing or present twice.
     */
    private fun panel(home: HomeScreenActivity): List<android.view.View> {
        home.pick(R.id.set_app_id)
        // Idling the main looper lets the fragment transaction started by the menu item commit
        // before the fragment manager is searched.
        ShadowLooper.idleMainLooper()
        // The tests use positions in this list: 1 and 2 are the user and password fields, 3
        // submits, 4 shows the sign-in message and 5 holds the app list.
        return (home.supportFragmentManager.fragments.single { it is AppSelectionFragment }.view as ViewGroup).allChildren().toList()
    }

    private fun signIn(p: List<android.view.View>, password: String) {
        (p[1] as EditText).setText("tester")
        (p[2] as EditText).setText(password)
        // Submits the sign-in; the result arrives asynchronously, so callers poll with
        // TestApp.waitFor.
        p[3].performClick()
    }

    @Test // Settings opens the settings screen.
    fun settings() {
        TestApp.launchHome().pick(R.id.menu_setting_id)
        // followNext fails unless the next started activity is a SettingsActivity.
        val settings = TestApp.followNext<SettingsActivity>()
        // The settings fragment is expected in the activity's content container.
        assertTrue(settings.supportFragmentManager.findFragmentById(android.R.id.content) is SettingsFragment)
    }

    @Test // Reload app loads the app again into a new session and home screen.
    fun reloadApp() {
        val home = TestApp.launchHome()
        // Keeps the session id from before the reload so it can be compared with the one
        // afterwards.
        val session = MLNSession.getExistingInstance(home).sessionId
        home.pick(R.id.reload_app)
        assertEquals("Reloading app…", ShadowToast.getTextOfLatestToast())
        // The old home screen finishes itself; the new one comes through the loading activity.
        assertTrue(home.isFinishing)
        // The new home screen lists the same front page as home3584.
        assertEquals(home3584, reloaded().front())
        assertNotEquals(session, MLNSession.getExistingInstance(home).sessionId)
    }

    @Test // Toggle hidden content shows, then hides again, the hidden category after the reload.
    fun toggleHiddenContent() {
        var home = TestApp.launchHome()
        // The first pass turns hidden content on and the second turns it off again, each time
        // starting from the previous pass's state.
        for (shown in listOf(true, false)) {
            val item = home.item(R.id.toggle_hidden_content)
            home.onOptionsItemSelected(item)
            assertEquals(shown, item.isChecked)
            assertEquals(shown, Persistence.shouldShowHiddenContent(prefs))
            // Later checks and the next pass use the new home screen, because the old one is gone
            // after the reload.
            home = reloaded()
            // "Staff Picks" appears on the front page only while hidden content is shown.
            assertEquals(shown, "Staff Picks" in home.front())
            assertEquals(shown, home.item(R.id.toggle_hidden_content).isChecked)
        }
    }

    @Test // Set tint colour: typed hex with Done, then a slider with Set, tint the toolbar, also in a new process.
    fun setTintColor() {
        var picker = picker(TestApp.launchHome())
        // 0xFF1565C0 is the colour the picker starts with before any override is set.
        assertEquals(0xFF1565C0.toInt(), picker.color)
        val hex = picker.hex()
        "#1a-2B3c".forEach { hex.text.append(it) }
        assertEquals("1a2B3c", "${hex.text}")
        // Six hex digits give the colour with full alpha added: 1a2B3c becomes 0xFF1A2B3C.
        assertEquals(0xFF1A2B3C.toInt(), picker.color)
        // Done stores the override as an upper-case string with '#' and restarts the home screen,
        // which is followed next.
        hex.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals("#1A2B3C", Persistence.getDebugColorOverride(prefs))
        var home = TestApp.followNext<HomeScreenActivity>()
        assertEquals(0xFF1A2B3C.toInt(), home.toolbarColor())
        picker = picker(home)
        assertEquals(0xFF1A2B3C.toInt(), picker.color)
        // The partial text "12" is left in the hex field before the slider moves.
        picker.hex().text.append("12")
        // One DPAD_RIGHT step raises red by one, from 0x1A to 0x1B, leaving green and blue alone.
        picker.findViewById<SeekBar>(R.id.picker_red_seek).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(0, KeyEvent.KEYCODE_DPAD_RIGHT))
        assertEquals(0xFF1B2B3C.toInt(), picker.color)
        // Moving a slider empties the hex field, so the partial "12" is gone.
        assertEquals("", "${picker.hex().text}")
        picker.findViewById<Button>(R.id.picker_set_color).performClick()
        assertEquals(0xFF1B2B3C.toInt(), TestApp.followNext<HomeScreenActivity>().toolbarColor())
        // Running the application's onCreate again stands for a fresh process; the colour must
        // come back from stored preferences.
        TestApp.app.onCreate()
        assertEquals(0xFF1B2B3C.toInt(), TestApp.launchHome().toolbarColor())
    }

    @Test // Invert tint colour flips the toolbar to white and back after each restart.
    fun invertTintColor() {
        var home = TestApp.launchHome()
        for (inverted in listOf(true, false)) {
            // Each selection flips the stored tint override and restarts the home screen.
            home.pick(R.id.invert_tint_color)
            assertEquals(inverted, Persistence.getDebugTintOverride(prefs))
            home = TestApp.followNext()
            // Inverted tint gives a white toolbar; otherwise the toolbar has the default colour
            // 0xFF1565C0.
            assertEquals(if (inverted) Color.WHITE else 0xFF1565C0.toInt(), home.toolbarColor())
            assertEquals(inverted, home.item(R.id.invert_tint_color).isChecked)
        }
    }

    @Test // Set app id: sign in, pick app 1234, its front page loads; credentials cached; Back closes panel, then app.
    fun setAppId() {
        val p = panel(TestApp.launchHome())
        signIn(p, "letmein")
        // takeIf returns null while the list is empty, so waitFor keeps polling until the
        // signed-in app list has loaded.
        val apps = TestApp.waitFor("apps") { (p[5] as ViewGroup).allChildren().takeIf { it.isNotEmpty() } }
        // Each entry shows the app's name with its id in brackets, ids 3584 and 1234 in that
        // order.
        assertEquals(listOf("Example Station News (3584)", "Sample Valley Radio (1234)"), apps.map { "${(it as TextView).text}" })
        apps[1].performClick()
        // Clicking an entry switches the application to that app id and starts a reload.
        assertEquals("1234", TestApp.app.appId)
        val home = reloaded()
        assertEquals(listOf("Valley Headlines|Traffic", "Music News"), home.front())
        // App 1234 has no "Alerts" item in its menu.
        assertFalse("Alerts" in home.menuTitles())
        // Opening the panel again fills the fields with the cached user name and password.
        assertEquals(listOf("tester", "letmein"), panel(home).subList(1, 3).map { "${(it as EditText).text}" })
        home.onBackPressed()
        // The first Back removes only the selection panel and leaves the activity running.
        assertTrue(home.supportFragmentManager.fragments.none { it is AppSelectionFragment } && !home.isFinishing)
        home.onBackPressed()
        assertTrue(home.isFinishing)
    }

    @Test // A wrong tester password shows an error and lists no app.
    fun setAppIdWrongPassword() {
        val p = panel(TestApp.launchHome())
        signIn(p, "nope")
        // Waits until the message view shows text starting with "Sign in failed".
        TestApp.waitFor("error") { (p[4] as TextView).text.takeIf { it.startsWith("Sign in failed") } }
        assertEquals(0, (p[5] as ViewGroup).childCount)
        // A failed sign-in leaves no cached tester user in preferences.
        assertFalse(TesterLoginActivity.getCachedUser(prefs).isPresent)
    }

    @Test // Developer settings set the weather banner override that the reloaded home screen honours.
    fun developerSettings() {
        val home = TestApp.launchHome()
        home.pick(R.id.developer_settings)
        val dev = TestApp.followNext<SettingsActivity>().supportFragmentManager.findFragmentById(android.R.id.content)
        (dev as PreferenceFragmentCompat).findPreference<ListPreference>(Persistence.DEBUG_WEATHER_BANNER)!!.value = "false"
        home.pick(R.id.reload_app)
        // With the banner override set to "false", the front page is home3584 without its first
        // entry.
        assertEquals(home3584.drop(1), reloaded().front())
    }
}
