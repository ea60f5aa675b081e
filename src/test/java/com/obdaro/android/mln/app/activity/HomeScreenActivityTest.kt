/*
 * Runs the real app under Robolectric against the stub API server through TestApp, covering a
 * normal launch, failed loads and a home screen opened early or recreated. The helper functions
 * read the front page and toolbar so tests compare plain strings.
 */
package com.obdaro.android.mln.app.activity

import android.app.Dialog
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.newscycle.android.mln.kotlin.extensions.allChildren
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.mln.R
import com.obdaro.android.mln.TestApp
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.application.loading.AppLoadingActivity
import com.obdaro.android.mln.settings.ccpa.CcpaActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Each child of the fragment's first view group becomes its text if a TextView, or its TextViews'
 * texts joined with "|" if a group; any other view fails the cast.
 */
internal fun HomeScreenActivity.front() = ((supportFragmentManager.findFragmentById(R.id.homescreen_fragment)!!
    .view as ViewGroup).getChildAt(0) as ViewGroup).allChildren().map {
    if (it is TextView) "${it.text}" else (it as ViewGroup).allChildren().joinToString("|") { (it as TextView).text }
}

/**
 * Toolbar menu titles as strings, in menu order.
 */
internal fun HomeScreenActivity.menuTitles() =
    findViewById<Toolbar>(R.id.toolbar).menu.let { m -> (0 until m.size()).map { "${m.getItem(it).title}" } }

/**
 * The front() result expected for the default app's stub data.
 */
internal val home3584 = listOf("Weather", "Top Stories", "Local News", "Weather", "Sports")

@RunWith(RobolectricTestRunner::class)
class HomeScreenActivityTest {
    @Test // Launcher loads the default app and opens its home screen with popups, ad request, alerts and pushes.
    fun launcherOpensHomeScreen() {
        val loading = TestApp.launch<AppLoadingActivity>()
        val home = TestApp.followNext<HomeScreenActivity>()
        // Loading finishes itself once it has started the home screen.
        assertTrue(loading.isFinishing)
        assertEquals(home3584, home.front())
        assertEquals(R.drawable.tablet_logo, shadowOf(home.findViewById<ImageView>(R.id.nav_icon_view).drawable).createdFromResId)
        assertEquals("Alerts", home.menuTitles()[0])
        // The home screen requests a front-page ad, seen through the ad module's last request.
        assertEquals(ContextId.FRONT_PAGE, MobileLocalNews.getAdModule().lastRequest!!.first)
        // The latest dialog is the CCPA popup, since the stub settings make CCPA live.
        val ccpa = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals("Choose how your data is shared", ccpa.findViewById<TextView>(android.R.id.message)!!.text)
        // The positive button must start CcpaActivity, checked through the next started intent.
        ccpa.getButton(Dialog.BUTTON_POSITIVE).performClick()
        assertEquals(CcpaActivity::class.java.name, TestApp.waitFor("ccpa") { TestApp.nextStartedIntent() }.component!!.className)
        // A message handed to the push module is expected to appear as a toast.
        MobileLocalNews.getPushModule().onNotification("Storm warning")
        TestApp.waitFor("push toast") { ShadowToast.getTextOfLatestToast()?.takeIf { it == "Storm warning" } }
        // After the reset, a second launch must show no dialog, because the once-per-install flag
        // is already stored.
        ShadowDialog.reset()
        TestApp.launchHome()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test // A failed load (unknown app id, then an unreachable server) shows a message and stays put.
    fun failedLoadShowsMessage() {
        TestApp.startServer()
        // An unknown app id makes the stub server answer 404 to the settings request.
        TestApp.app.setAppId("9999")
        val launcher = TestApp.app.packageManager.getLaunchIntentForPackage(TestApp.app.packageName)!!
        // The first pass expects an HTTP 404; the second, with the server stopped, expects a
        // refused connection.
        for (error in listOf("HTTP 404", "Connection refused")) {
            val loading = TestApp.start<AppLoadingActivity>(launcher)
            // The loading activity's only content is its status TextView.
            val status = loading.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView
            TestApp.waitFor(error) { ShadowToast.getTextOfLatestToast()?.takeIf { error in it } }
            assertTrue(status.text.startsWith("Unable to load the app: $error"))
            assertFalse(loading.isFinishing)
            // No activity is started after a failure.
            assertNull(TestApp.nextStartedIntent())
            // Leaves no server on the API port and restores the default app id for the next pass.
            TestApp.startServer().stop()
            TestApp.app.setAppId(MobileLocalNews.DEFAULT_APP_ID)
        }
    }

    @Test // A home screen opened before the app is loaded goes to loading; a recreated one keeps its content unfaded.
    fun unloadedAndRecreatedHomeScreen() {
        TestApp.startServer()
        // Opened before anything is loaded, the home screen finishes at once and starts loading.
        val early = Robolectric.buildActivity(HomeScreenActivity::class.java).setup().get()
        assertTrue(early.isFinishing)
        TestApp.followNext<AppLoadingActivity>()
        val intent = TestApp.waitFor("home") { TestApp.nextStartedIntent() }
        // Recreating checks that a rebuilt home screen restores its content.
        val home = Robolectric.buildActivity(HomeScreenActivity::class.java, intent).setup().recreate().get()
        // Alpha 1 means the recreated content is not left faded.
        assertEquals(1f, home.findViewById<android.view.View>(R.id.homescreen_fragment).alpha)
        assertEquals(home3584, home.front())
        // Recreation must not add a second Alerts item to the toolbar.
        assertEquals(1, home.menuTitles().count { it == "Alerts" })
    }
}
