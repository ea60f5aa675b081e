/*
 * Builds paywall help text through AssistTextUtil.getAssistTextSpan and checks its text, its spans
 * and what tapping each link does. The span helper wraps a mode and the support contact details in
 * PaywallResources, and passes a listener that only records the intents it is handed. tap finds
 * the clickable span over a label and runs its onClick, so a link's action shows up in sent, or as
 * the exception the tap throws. The modes test checks the text and spans for each mode, and the
 * link tests check the resulting intents and the failures when the e-mail address or phone number
 * is missing.
 */
package com.obdaro.android.mln.articles.paywall

import android.content.Intent
import android.content.Intent.*
import android.text.Spannable
import android.text.style.*
import android.view.View
import com.obdaro.android.mln.TestApp
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.articles.paywall.config.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AssistTextUtilTest {
    /**
     * Holds the intents passed to the listener, in the order of the taps.
     */
    private val sent = mutableListOf<Intent>()
    private val listener = object : AssistTextUtil.PaywallAssistListener {
        override fun sendEmail(a: String, s: String, i: Intent) { sent += i }
        override fun callPhoneNumber(n: String, i: Intent) { sent += i }
    }

    /**
     * Returns an Optional, empty when the mode gives no text; e-mail and phone default to set
     * values, and the subject defaults to null.
     */
    private fun span(mode: Int, e: String? = "help@station.example", subj: String? = null, p: String? = "555-0100") =
        AssistTextUtil.getAssistTextSpan(TestApp.app.resources,
            PaywallResources(LoginResources("Need help?", mode), e, subj, p), listener)

    private fun tap(s: Spannable, l: String) =
        s.indexOf(l).let { s.getSpans(it, it + l.length, ClickableSpan::class.java).single().onClick(View(TestApp.app)) }

    // Mode 0: no text; 1, 2, 3: prompt and e-mail, call or both links, underlined, tinted, clickable.
    @Test
    fun modes() {
        assertFalse(span(0).isPresent)
        for ((mode, links) in listOf(1 to "email us", 2 to "call us", 3 to "email us or call us")) {
            // Modes 1, 2 and 3 give the e-mail link, the call link, or both joined by " or ".
            val s = span(mode).get()
            assertEquals("Need help?\nTap to $links", s.toString())
            // For each link, three spans in order: underline, a foreground colour from the app's
            // theme tinter, and the click handler. Mode 3 therefore has six spans, three over
            // "email us" and three over "call us".
            assertEquals(links.split(" or ").flatMap { listOf(it to "u", it to MobileLocalNews.getAppThemeTinter().color, it to "c") },
                s.getSpans(0, s.length, Any::class.java).map { s.substring(s.getSpanStart(it), s.getSpanEnd(it)) to
                    when (it) { is UnderlineSpan -> "u"; is ClickableSpan -> "c"; else -> (it as ForegroundColorSpan).foregroundColor } })
        }
    }

    // E-mail tap: send intent to the address, set or default subject; no address fails then.
    @Test
    fun emailLink() {
        tap(span(1, subj = "Login help").get(), "email us")
        // With no subject given, the e-mail intent uses the app's default subject text.
        tap(span(3).get(), "email us")
        assertEquals(listOf("Login help", "Example Station subscription help").map { listOf(ACTION_SEND, "help@station.example", it) },
            sent.map { listOf(it.action) + it.getStringArrayExtra(EXTRA_EMAIL)!! + it.getStringExtra(EXTRA_SUBJECT) })
        val s = span(1, e = null).get()
        // Without an address the text is still built, and the tap throws a NullPointerException.
        assertThrows(NullPointerException::class.java) { tap(s, "email us") }
    }

    // Call tap: dial intent for the support number; no number fails then.
    @Test
    fun callLink() {
        tap(span(2).get(), "call us")
        // The dial intent's data is the number with a tel: prefix.
        assertEquals(listOf(ACTION_DIAL, "tel:555-0100"), sent.flatMap { listOf(it.action, it.dataString) })
        val s = span(3, p = null).get()
        // The exception thrown for a missing phone number carries this message.
        assertEquals("Unable to call support without a specific phone number",
            assertThrows(NullPointerException::class.java) { tap(s, "call us") }.message)
    }
}
