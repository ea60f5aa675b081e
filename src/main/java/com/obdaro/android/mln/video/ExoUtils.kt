/*
 * Builds and configures ExoPlayer playback: reading the autoplay setting, creating the player and
 * its track selector, probing a URL's content type, and wrapping the content in an IMA ad source.
 * A caller usually resolves the media type with resolveMediaType, passes that type to
 * getMediaSourceObject, and plays the resulting MediaSourceObject on the player from
 * buildPlayerBits. The player and the data sources can share one DefaultBandwidthMeter, so the
 * bandwidth it measures feeds adaptive track selection. AdViewBits hands IMA its overlay ViewGroup
 * and can move that overlay between ConstraintLayout parents.
 */
package com.obdaro.android.mln.video

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.tools.data.NetworkUtils
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventListener
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MediaSourceEventListener
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.ads.AdsLoader.AdViewProvider
import com.google.android.exoplayer2.source.ads.AdsMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelection
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.newscycle.android.mln.kotlin.extensions.allChildren

import java.util.Locale

import rx.Single
import rx.android.schedulers.AndroidSchedulers

import timber.log.Timber

object ExoUtils {

    @JvmStatic
    fun getAutoPlay(context: Context): Boolean =
        MobileLocalNews.getSharedPreferences(context)
            .getString(context.getString(R.string.cnt_autoplay), null)
            .let { pref ->
                when {
                    // The stored preference string is compared with string resources, so a missing
                    // preference (null) matches neither branch and turns autoplay off.
                    pref == context.getString(R.string.enabled_value) -> true
                    // The wifi-only setting is checked at call time, so the answer can change as
                    // the device switches networks.
                    pref == context.getString(R.string.wifi_only_value) -> NetworkUtils.onWifi(context)
                    else -> false
                }
            }

    @JvmStatic
    fun buildPlayerBits(
        context: Context,
        bandwidthMeter: DefaultBandwidthMeter
    ): PlayerBits {
        // Adaptive selection lets the track selector switch video quality using the bandwidth
        // meter that is also given to the player.
        val videoTrackSelectionFactory: TrackSelection.Factory = AdaptiveTrackSelection.Factory()
        val trackSelector = DefaultTrackSelector(videoTrackSelectionFactory)
        // Extension renderers are turned off and no DRM session manager is supplied, so only
        // built-in decoders and unprotected content are handled.
        val player = ExoPlayerFactory.newSimpleInstance(
            context,
            DefaultRenderersFactory(context).setExtensionRendererMode(
                DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF
            ),
            trackSelector,
            DefaultLoadControl(),
            /* drmSessionManager */ null,
            bandwidthMeter
        )
        return PlayerBits(player, trackSelector)
    }

    @JvmStatic
    private fun buildDataSourceFactory(
        context: Context,
        bandwidthMeter: DefaultBandwidthMeter?
    ): DataSource.Factory {
        // DefaultDataSourceFactory serves local, asset and content URIs itself and passes network
        // URIs to the HTTP factory; the final true lets redirects cross between http and https.
        return DefaultDataSourceFactory(
            context,
            bandwidthMeter,
            DefaultHttpDataSourceFactory(
                "Example Radio",
                bandwidthMeter,
                DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS,
                DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS,
                true
            )
        )
    }

    /**
     * Returns the first renderer that has mapped track groups and is a text renderer, e.g. video
     * 0, audio 1, text 2 gives 2; gives -1 when no text renderer has tracks or tracks are not
     * mapped yet.
     */
    @JvmStatic
    fun findClosedCaptionsIndex(player: ExoPlayer, trackSelector: DefaultTrackSelector): Int =
        trackSelector.currentMappedTrackInfo?.let { mappedTrackInfo ->
            (0.until(mappedTrackInfo.rendererCount))
                .find { index ->
                    mappedTrackInfo.getTrackGroups(index)
                        .takeUnless(TrackGroupArray::isEmpty)
                        ?.takeIf { player.getRendererType(index) == C.TRACK_TYPE_TEXT }
                        ?.let { true }
                        ?: false
                }
        } ?: -1

    @JvmStatic
    fun enableTextTrack(trackSelector: DefaultTrackSelector, rendererIndex: Int, shouldEnable: Boolean): Boolean {

        // The result is false only when enabling before any track info is mapped; every other path
        // reports true.
        if (shouldEnable) {
            // Mapped track info stays null until the player has prepared a source, so captions
            // cannot be turned on before that.
            val currentMappedTrackInfo = trackSelector.currentMappedTrackInfo ?: return false
            val trackGroups = currentMappedTrackInfo.getTrackGroups(rendererIndex)

            // reuse the existing selection override, or select the first track of the first group
            val override = trackSelector.parameters.getSelectionOverride(rendererIndex, trackGroups)
                ?: DefaultTrackSelector.SelectionOverride(0, 0)
            // create the parameters
            trackSelector.apply {
                setParameters(
                    buildUponParameters()
                        .apply {
                            // The renderer is re-enabled in the same parameter update, since a
                            // disable call earlier would otherwise keep captions hidden despite
                            // the override.
                            setRendererDisabled(rendererIndex, false)
                            setSelectionOverride(rendererIndex, trackGroups, override)
                        }
                )
            }
            return true
        } else {
            trackSelector.apply {
                // Disabling clears the overrides for this renderer and disables it, so the track
                // selector's own choice of a text track does not keep showing captions.
                setParameters(
                    buildUponParameters()
                        .also { builder ->
                            builder.clearSelectionOverrides(rendererIndex)
                            // Disabling the renderer as well as clearing the override keeps the
                            // selector from choosing a text track again on its own.
                            builder.setRendererDisabled(rendererIndex, true)
                        }
                )
            }
            return true
        }

    }

    @JvmStatic
    fun resolveMediaType(url: String): Single<Int?> =
        try {
            // Probes the URL over the network to get its content type; retry(3) resubscribes up to
            // three more times after an error before the error reaches the caller.
            MobileLocalNews.getNetworkService()
                .getUrl(url)
                .retry(3)
                .map { contentType ->
                    // Parameters such as "; charset=UTF-8" and letter case do not change the type.
                    when (contentType.substringBefore(';').trim().lowercase(Locale.ROOT)) {
                        "application/dash+xml" -> C.TYPE_DASH
                        "application/x-mpegurl", "application/vnd.apple.mpegurl" -> C.TYPE_HLS
                        "application/vnd.ms-sstr+xml" -> C.TYPE_SS
                        "video/mp4" -> C.TYPE_OTHER
                        else -> {
                            // An unrecognized type is logged and still played as a progressive
                            // stream, so a server sending something like "video/webm" falls back
                            // to TYPE_OTHER.
                            Timber.e(IllegalStateException("Unknown contentType:$contentType"))
                            C.TYPE_OTHER
                        }
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .toSingle()
        } catch (e: Exception) {
            // This catch covers exceptions thrown while the chain is being built; errors raised
            // once it runs travel through the returned Single, and -1 matches no source type in
            // buildMediaSource.
            Timber.e(e, "Unable to resolve url:$url")
            Single.just(-1)
        }

    /**
     * The default null arguments give a content-only source with no bandwidth metering.
     */
    @JvmStatic
    fun getMediaSourceObject(
        context: Context,
        videoUrl: String,
        type: Int,
        bandwidthMeter: DefaultBandwidthMeter? = null,
        adBuilder: AdBuilder? = null
    ): MediaSourceObject =
        Uri.parse(videoUrl)
            .let { uri ->

                val source: MediaSource? = buildMediaSource(context, uri, type, bandwidthMeter)

                // Ad wrapping happens only when an AdBuilder is given and the content source could
                // be built for the type.
                val adMediaBits: AdMediaBits? =
                    if (adBuilder != null && source != null) {
                        buildAdMediaBits(
                            context = context,
                            content = source,
                            vastUri = adBuilder.vastUri,
                            adViewProvider = adBuilder.adViewProvider,
                            bandwidthMeter = bandwidthMeter,
                            adEventListener = adBuilder.adsEventListener,
                            adSourceListener = adBuilder.adSourceListener
                        )
                    } else {
                        // With no ad bits, MediaSourceObject falls back to the plain content
                        // source, and release and setPlayer do nothing.
                        null
                    }

                MediaSourceObject(
                    contentSource = source,
                    adSource = adMediaBits?.adsMediaSource,
                    adsLoader = adMediaBits?.imaAdsLoader
                )
            }

    @JvmStatic
    private fun buildMediaSource(
        context: Context,
        uri: Uri,
        sourceType: Int,
        bandwidthMeter: DefaultBandwidthMeter? = null
    ): MediaSource? {
        // This factory carries the bandwidth meter and is used for media chunks and segments.
        val dataSourceFactory = buildDataSourceFactory(context, bandwidthMeter)
        var source: MediaSource? = null
        when (sourceType) {
            // The DASH and SmoothStreaming manifests load through a second factory with no meter,
            // so only chunk downloads feed the bandwidth estimate.
            C.TYPE_DASH -> source = DashMediaSource.Factory(
                DefaultDashChunkSource.Factory(dataSourceFactory),
                buildDataSourceFactory(context, null)
            ).createMediaSource(uri)

            C.TYPE_SS -> source = SsMediaSource.Factory(
                DefaultSsChunkSource.Factory(dataSourceFactory),
                buildDataSourceFactory(context, null)
            ).createMediaSource(uri)

            // HLS playlists and segments both load through the metered factory.
            C.TYPE_HLS -> source = HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri)

            C.TYPE_OTHER -> {
                source =
                    ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri)
            }

            else -> Timber.e("Unsupported media type: $sourceType for url:$uri")
        }
        // Null means the type matched none of the four C.TYPE constants, such as the -1 from a
        // failed resolveMediaType.
        return source
    }

    @JvmStatic
    private fun buildAdMediaBits(
        context: Context,
        content: MediaSource,
        vastUri: Uri,
        adViewProvider: AdViewProvider,
        bandwidthMeter: DefaultBandwidthMeter? = null,
        adEventListener: AdEventListener? = null,
        adSourceListener: MediaSourceEventListener? = null
    ): AdMediaBits {
        // The ads loader is tied to one VAST ad tag; it must get the player through
        // MediaSourceObject.setPlayer and be released through MediaSourceObject.release.
        val adsLoader = ImaAdsLoader.Builder(context)
            .apply {
                adEventListener?.let { setAdEventListener(it) }
            }
            .buildForAdTag(vastUri)
        return AdMediaBits(
            adsLoader,
            buildAdsMediaSource(
                context, content, adsLoader, adViewProvider, bandwidthMeter
            ).apply {
                adSourceListener?.let {
                    // A main-looper Handler makes ad source events arrive on the UI thread.
                    this.addEventListener(Handler(Looper.getMainLooper()), it)
                }
            }
        )
    }

    @JvmStatic
    private fun buildAdsMediaSource(
        context: Context,
        content: MediaSource,
        adsLoader: ImaAdsLoader,
        adViewProvider: AdViewProvider,
        bandwidthMeter: DefaultBandwidthMeter? = null
    ): AdsMediaSource =
        AdsMediaSource(
            content,
            object : AdsMediaSource.MediaSourceFactory {
                // These are all four types that buildMediaSource handles, so every ad creative
                // type the factory accepts can be built.
                override fun getSupportedTypes(): IntArray =
                    intArrayOf(C.TYPE_DASH, C.TYPE_SS, C.TYPE_HLS, C.TYPE_OTHER)

                // Ad creative URIs come without a resolved type, so the type is inferred from the
                // URI's extension or path and then built with the same meter as the content.
                override fun createMediaSource(uri: Uri): MediaSource =
                    Util.inferContentType(uri)
                        .let { type ->
                            buildMediaSource(context, uri, type, bandwidthMeter)
                        } ?: throw IllegalStateException("Unable to build mediaSource for adMediaSourceFactory")

            },
            adsLoader,
            adViewProvider
        )

    /**
     * Class @MediaSourceObject
     * This class describe the video content and ad loading.
     * @param [contentSource]: is the actual video content that will be played.
     * @param [adSource]: is the AdsMediaSource that handles the video ads playback.
     * @param [adsLoader]: is an object that handle ads loading from specific vast ads server.
     */
    class MediaSourceObject(
        val contentSource: MediaSource?,
        private val adSource: AdsMediaSource?,
        private val adsLoader: ImaAdsLoader?
    ) {
        // True only when getMediaSourceObject built ad bits, which needs both an AdBuilder and a
        // non-null content source.
        fun hasAdSource() = this.adSource != null
        // Prefers the ad-wrapping source, since it plays the content itself between ad breaks.
        fun getMediaSource(): MediaSource? = this.adSource ?: contentSource
        fun release() {
            // Frees the IMA loader; the content and ad sources are left to the player.
            this.adsLoader?.release()
        }

        // Passing null detaches the ads loader from the player it was set on.
        fun setPlayer(player: ExoPlayer?) {
            this.adsLoader?.setPlayer(player)
        }
    }

    /**
     * Holds the ad overlay and tracks which ConstraintLayout contains it; currentParent must
     * always be the overlay's actual parent, because each move first removes the overlay from it.
     */
    class AdViewBits(private val overlay: FrameLayout,
                       private val overlayId: Int,
                       private val homeParent: ConstraintLayout,
                       private val homeParentId: Int,
                       private var currentParent: ViewGroup
    ) : AdViewProvider {
        /**
         * Moves the overlay into newParent and pins its four edges to the view with newParentId,
         * so that view must be inside newParent.
         */
        fun setNewParent(newParentId: Int, newParent: ConstraintLayout) {
            currentParent.removeView(overlay)
            newParent.addView(overlay)
            getConstraints(newParentId, newParent).applyTo(newParent)
            currentParent = newParent
        }

        /**
         * Puts the overlay back in its home layout with its edges pinned again to the homeParentId
         * view.
         */
        fun returnToHomeParent() {
            currentParent.removeView(overlay)
            homeParent.addView(overlay)
            getConstraints(homeParentId, homeParent).applyTo(homeParent)
            currentParent = homeParent
        }

        /**
         * Cloning the parent first keeps the other views' constraints, so applyTo changes only the
         * overlay's four edge connections.
         */
        private fun getConstraints(homeId: Int, parent: ConstraintLayout): ConstraintSet {
            return ConstraintSet()
                .apply {
                    clone(parent)
                    connect(overlayId, ConstraintSet.TOP, homeId, ConstraintSet.TOP)
                    connect(overlayId, ConstraintSet.BOTTOM, homeId, ConstraintSet.BOTTOM)
                    connect(overlayId, ConstraintSet.START, homeId, ConstraintSet.START)
                    connect(overlayId, ConstraintSet.END, homeId, ConstraintSet.END)
                }
        }

        /**
         * Removes whatever views the ad SDK placed in the overlay, while the overlay keeps its
         * current parent.
         */
        fun clearOverlay() = overlay.removeAllViews()

        fun setOverlayVisibility(visibility: Int) {
            when(visibility) {
                // Only the three View visibility constants are accepted; any other int throws, so
                // a bad value cannot be stored silently.
                View.VISIBLE, View.INVISIBLE, View.GONE -> overlay.visibility = visibility
                else -> throw IllegalStateException("attempting to set ad overlay view visibility to unknown:$visibility")
            }
        }

        /**
         * Hash codes are printed so logs can tell which overlay and parent layouts are involved
         * after a move.
         */
        override fun toString(): String = "adOverlay(${overlay.hashCode()} -> home:${homeParent.hashCode()} current:${currentParent.hashCode()})"
        /**
         * IMA draws ad UI into this ViewGroup, and that is why moving the overlay moves the ad
         * display.
         */
        override fun getAdViewGroup(): ViewGroup = overlay
        /**
         * Returns the overlay's child views as the ad overlay views reported to IMA.
         */
        override fun getAdOverlayViews(): Array<View> = overlay.allChildren()
    }

    /**
     * The player and its track selector come as a pair because the caption methods need the same
     * selector that the player uses.
     */
    data class PlayerBits(val player: SimpleExoPlayer, val trackSelector: DefaultTrackSelector)
    /**
     * The listeners are optional; a null one is not registered at all.
     */
    data class AdBuilder(val vastUri: Uri,
                         val adViewProvider: AdViewProvider,
                         val adsEventListener: AdEventListener?,
                         val adSourceListener: MediaSourceEventListener?)
    /**
     * Keeps the loader and the source it drives together, so MediaSourceObject can play one and
     * release the other.
     */
    private data class AdMediaBits(val imaAdsLoader: ImaAdsLoader, val adsMediaSource: AdsMediaSource)
}
