/*
 * Tests ExoUtils' autoplay rule, media type resolution over HTTP, and the player pieces:
 * ad-wrapped media sources, closed-caption track selection and moving the ad overlay. resolve
 * subscribes to the asynchronous lookup and polls until a value or error arrives, so reachable and
 * unreachable URLs are checked the same way. Type resolution uses TestApp's server for file
 * extensions and a local HttpServer that returns any Content-Type asked for in the query string.
 * The last test builds one set of ad view bits and one player and selector, and runs later steps
 * on the state that earlier steps leave behind.
 */
package com.obdaro.android.mln.video

import android.net.*
import android.view.View
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader
import com.google.android.exoplayer2.source.*
import com.google.android.exoplayer2.source.ads.AdsMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector.MappedTrackInfo
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.obdaro.android.mln.*
import com.obdaro.android.mln.application.MobileLocalNews
import com.sun.net.httpserver.HttpServer
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class ExoUtilsTest {
    private val app = TestApp.app
    /**
     * Callers add an extension, so "mpd" asks for ".../media/clip.mpd".
     */
    private val url = app.getString(R.string.mln_api_base_url) + "media/clip."

    private fun resolve(u: String): Any {
        var r: Any? = null
        // The success value or the error goes into r; waitFor polls until r is non-null.
        ExoUtils.resolveMediaType(u).subscribe({ r = it }, { r = it })
        return TestApp.waitFor(u) { r }
    }

    // Autoplay: on if enabled, Wi-Fi state if Wi-Fi only, else off.
    @Test
    fun autoPlay() {
        // commit returns true once the write is stored, so getAutoPlay is read after the new
        // value; putString with null removes the key.
        fun play(pref: String?) = MobileLocalNews.getSharedPreferences(app).edit()
            .putString(app.getString(R.string.cnt_autoplay), pref).commit() && ExoUtils.getAutoPlay(app)
        // Only "enabled" is on; "wifi_only" is off while there is no Wi-Fi, and "off" or no value
        // is off.
        assertEquals(listOf(true, false, false, false), listOf(play("enabled"), play("wifi_only"), play("off"), play(null)))
        // A connected Wi-Fi network becomes the active network, so "wifi_only" now turns autoplay
        // on.
        shadowOf(app.getSystemService(ConnectivityManager::class.java))
            .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, true))
        assertTrue(play("wifi_only"))
    }

    // Served types give DASH, HLS, SS, progressive; unknown: logged, progressive; unreachable: error.
    @Test
    fun resolveMediaType() {
        TestApp.startServer()
        val logged = mutableListOf<String?>()
        Timber.plant(object : Timber.Tree() {
            // Records only the message of the throwable passed to each log call.
            override fun log(p: Int, tag: String?, m: String, t: Throwable?) { logged += t?.message }
        })
        // mpd, m3u8 and ism map to DASH, HLS and SS; mp4 and webm both come back as TYPE_OTHER.
        assertEquals(listOf(C.TYPE_DASH, C.TYPE_HLS, C.TYPE_SS, C.TYPE_OTHER, C.TYPE_OTHER),
            listOf("mpd", "m3u8", "ism", "mp4", "webm").map { resolve(url + it) })
        Timber.uprootAll()
        // Only one of the two progressive results is logged: the one whose response type is
        // application/octet-stream.
        assertEquals(listOf("Unknown contentType:application/octet-stream"), logged)
        // Nothing listens on port 1, so the connection is refused and the error itself is the
        // result.
        assertTrue(resolve("http://127.0.0.1:1/clip.mpd") is ConnectException)
        // the standard HLS type, and any type with parameters or in other letters, as a server may send them
        val types = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { it.responseHeaders["Content-Type"] = it.requestURI.query; it.sendResponseHeaders(200, -1); it.close() }
            start()
        }
        // The query decodes %20 to a space. Matching ignores letter case and parameters after ';',
        // so "Application/DASH+xml; charset=UTF-8" still gives DASH.
        assertEquals(listOf(C.TYPE_HLS, C.TYPE_DASH), listOf("application/vnd.apple.mpegurl", "Application/DASH+xml;%20charset=UTF-8")
            .map { resolve("http://localhost:${types.address.port}/?$it") })
        types.stop(0)
    }

    // Sources per type in IMA ads for the VAST tag, none if unknown; captions toggled; ad overlay moves.
    @Test
    fun playerBits() {
        val ov = FrameLayout(app).apply { id = 1 }
        val home = ConstraintLayout(app).apply { addView(ov) }
        // The overlay is pinned to id 10 in its home parent, as the later pinned(home, 10) check
        // shows.
        val bits = ExoUtils.AdViewBits(ov, 1, home, 10, home)
        val ads = ExoUtils.AdBuilder(Uri.parse("https://ads.example/vast"), bits, null, object : MediaSourceEventListener {})
        // The index is the type: 0 DASH, 1 SS, 2 HLS, 3 OTHER, matching the C constants.
        listOf("Dash", "Ss", "Hls", "Progressive").forEachIndexed { type, kind ->
            val obj = ExoUtils.getMediaSourceObject(app, url, type, null, ads)
            val w = obj.getMediaSource() as AdsMediaSource
            assertEquals(kind + "MediaSource", obj.contentSource!!.javaClass.simpleName)
            // The AdsMediaSource wraps the same content source, and the first listener registered
            // is the builder's ad source listener.
            assertTrue(w.contentMediaSource == obj.contentSource && ads.adSourceListener == w.eventListeners[0].second)
            assertEquals(ads.vastUri, (w.adsLoader as ImaAdsLoader).adTagUri)
        }
        // An unknown type, 9, gives neither a media source nor an ad source.
        assertFalse(ExoUtils.getMediaSourceObject(app, url, 9, null, ads).run { getMediaSource() != null || hasAdSource() })

        val (player, sel) = ExoUtils.buildPlayerBits(app, DefaultBandwidthMeter())
        fun cc() = ExoUtils.findClosedCaptionsIndex(player, sel)
        // map(0) leaves the text renderer at index 2 with no track group, so cc() is -1; map(2)
        // gives it one.
        fun map(n: Int) = MappedTrackInfo(listOf(1, 1, n).map(::TrackGroupArray))
        // With no mapped track info yet, there is no caption index and the text track cannot be
        // enabled.
        assertFalse(cc() != -1 || ExoUtils.enableTextTrack(sel, 2, true))
        sel.currentMappedTrackInfo = map(0)
        assertEquals(-1, cc())
        sel.currentMappedTrackInfo = map(2)
        val t = sel.currentMappedTrackInfo!!.getTrackGroups(cc())
        // The text renderer is disabled first, so enabling must clear that flag as well as set an
        // override.
        sel.setParameters(sel.buildUponParameters().setRendererDisabled(2, true))
        assertTrue(ExoUtils.enableTextTrack(sel, 2, true) && sel.parameters.disabledRenderers.isEmpty())
        val on = sel.parameters.getSelectionOverride(2, t)!!
        // Enabling a second time keeps an equal override.
        assertTrue(ExoUtils.enableTextTrack(sel, 2, true) && on == sel.parameters.getSelectionOverride(2, t))
        // Disabling removes the override and marks renderer 2 disabled again.
        assertTrue(ExoUtils.enableTextTrack(sel, 2, false) && sel.parameters.getSelectionOverride(2, t) == null)
        assertEquals(setOf(2), sel.parameters.disabledRenderers)

        val other = ConstraintLayout(app)
        // True when the overlay's parent is p and its top, bottom, start and end are all
        // constrained to id to.
        fun pinned(p: ConstraintLayout, to: Int) = (ov.layoutParams as ConstraintLayout.LayoutParams)
            .run { listOf(ov.parent, topToTop, bottomToBottom, startToStart, endToEnd) } == listOf(p, to, to, to, to)
        // Moves the overlay into the other layout, pinned to id 20.
        bits.setNewParent(20, other)
        assertTrue(pinned(other, 20))
        bits.returnToHomeParent()
        // Returning puts the overlay back in home, pinned to 10 again.
        assertTrue(pinned(home, 10))
        bits.setOverlayVisibility(View.GONE)
        assertEquals(View.GONE, ov.visibility)
        // 5 is none of VISIBLE, INVISIBLE or GONE, so it is rejected with IllegalStateException.
        assertThrows(IllegalStateException::class.java) { bits.setOverlayVisibility(5) }
    }
}
