/*
 * Checks what the session sends to Firebase Analytics, by swapping FirebaseAnalytics.getInstance
 * for a Mockito static mock that returns the mock fa. Code that runs inside recording gets fa; the
 * home screen and session keep that instance, so later calls outside the block still reach it. The
 * tests then verify screen names, and read every logEvent call in order as an event name and a map
 * of its Bundle.
 */
package com.obdaro.android.mln.session.firebase

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.obdaro.android.mln.TestApp
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.mln.session.firebase.FirebaseEvents.*
import com.obdaro.android.mln.session.firebase.FirebaseEvents.ContentType.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.*
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirebaseAnalyticsRecorderTest {
    private val fa = mock(FirebaseAnalytics::class.java)

    /**
     * The static mock is active only within use; getInstance must be called inside the block, and
     * it is restored afterwards even if the block throws.
     */
    private fun <T> recording(block: () -> T): T = mockStatic(FirebaseAnalytics::class.java).use {
        it.`when`<FirebaseAnalytics> { FirebaseAnalytics.getInstance(any()) }.thenReturn(fa)
        block()
    }

    // The started app's front-page view is the home activity's current screen; long names keep their end.
    @Test
    fun frontPageIsCurrentScreen() {
        // The launch happens inside recording, so the session keeps fa for later calls.
        val home = recording { TestApp.launchHome() }
        verify(fa).setCurrentScreen(home, "Front Page", null)
        MLNSession.getExistingInstance(home).recordEvent(Screen("a".repeat(50) + "b".repeat(60)))
        // A 110-character name keeps its last 99 characters: 11 of the 50 a's are cut, leaving 39
        // a's and 60 b's.
        verify(fa).setCurrentScreen(home, "a".repeat(39) + "b".repeat(60), null)
    }

    // Each kind recorded is logged by name with its parameters, 100+ char values cut to 99.
    @Test
    fun eventsReachLogEvent() {
        recording {
            // The session is started explicitly before the events are recorded.
            val s = MLNSession.getExistingInstance(TestApp.app).apply { startSession(TestApp.app) }
            listOf(AppOpen("h"), Paywall("x".repeat(100)), ChangeGroup(true, "g"), ChangeGroup(false, "g"), Share("s"),
                ViewContent("v", "n", "c", ARTICLE), SelectContent("s", VIDEO), ScrollContent("s", GALLERY, 4)).forEach(s::recordEvent)
        }
        // Every logged event also carries the app's name as app_name.
        fun e(e: String, vararg p: Pair<String, Any>) = e to mapOf("app_name" to "Example Station", *p)
        val ct = "content_type"
        // A 100-character paywall status is cut to 99; ChangeGroup(true) logs join_group and false
        // logs leave_group; share adds method "android"; the scroll distance arrives as a Long.
        assertEquals(listOf(e("app_open", "open_to" to "h"), e("paywall", "paywall_status" to "x".repeat(99)),
            e("join_group", "group_id" to "g"), e("leave_group", "group_id" to "g"),
            e("share", "item_id" to "s", ct to "news", "method" to "android"),
            e("view_item", "item_id" to "v", "item_name" to "n", "item_category" to "c", ct to "article"),
            e("select_content", "item_id" to "s", ct to "video"),
            e("scroll_content", "item_id" to "s", ct to "gallery", "scroll_distance" to 4L)),
            mockingDetails(fa).invocations.filter { it.method.name == "logEvent" }
                .map { i -> (i.arguments[1] as Bundle).let { x -> i.arguments[0] to x.keySet().associateWith { x.get(it) } } })
    }
}
