// Stand-in for ExoPlayer 2.10's API (no playback), kept in stubs/: only what ExoUtils calls.
// It plays and draws nothing; it keeps what it is given so tests can read it back.
package com.google.android.exoplayer2

import android.content.Context
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter

object C {
    const val TYPE_DASH = 0
    const val TYPE_SS = 1
    const val TYPE_HLS = 2
    const val TYPE_OTHER = 3
    const val TRACK_TYPE_TEXT = 3
}

interface ExoPlayer {
    fun getRendererType(index: Int): Int
}

/** [rendererTypes] defaults to video (2), audio (1), text (3). */
class SimpleExoPlayer(
    val renderersFactory: DefaultRenderersFactory,
    val trackSelector: DefaultTrackSelector,
    val loadControl: DefaultLoadControl,
    val bandwidthMeter: DefaultBandwidthMeter,
    var rendererTypes: IntArray = intArrayOf(2, 1, C.TRACK_TYPE_TEXT)
) : ExoPlayer {
    override fun getRendererType(index: Int): Int = rendererTypes[index]
}

object ExoPlayerFactory {
    /**
     * Ignores context and drmSessionManager, which ExoPlayer's own factory passes to the player it
     * builds.
     */
    @JvmStatic
    fun newSimpleInstance(
        context: Context,
        renderersFactory: DefaultRenderersFactory,
        trackSelector: DefaultTrackSelector,
        loadControl: DefaultLoadControl,
        drmSessionManager: Any?,
        bandwidthMeter: DefaultBandwidthMeter
    ): SimpleExoPlayer = SimpleExoPlayer(renderersFactory, trackSelector, loadControl, bandwidthMeter)
}

class DefaultLoadControl

class DefaultRenderersFactory(val context: Context) {
    /** null until [setExtensionRendererMode] is called. */
    var extensionRendererMode: Int? = null
        private set

    fun setExtensionRendererMode(mode: Int): DefaultRenderersFactory = apply { extensionRendererMode = mode }

    companion object {
        const val EXTENSION_RENDERER_MODE_OFF = 0
    }
}
