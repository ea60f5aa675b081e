// Stand-in for ExoPlayer 2.10's API (no playback), kept in stubs/: only what ExoUtils calls.
// It plays and draws nothing; it keeps what it is given so tests can read it back.
package com.google.android.exoplayer2.source.ads

import android.net.Uri
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MediaSourceEventListener

interface AdsLoader {
    interface AdViewProvider {
        fun getAdViewGroup(): ViewGroup
        fun getAdOverlayViews(): Array<View>
    }
}

class AdsMediaSource(
    val contentMediaSource: MediaSource,
    val adMediaSourceFactory: MediaSourceFactory,
    val adsLoader: AdsLoader,
    val adViewProvider: AdsLoader.AdViewProvider
) : MediaSource {
    private val listeners = mutableListOf<Pair<Handler, MediaSourceEventListener>>()

    /** Every (handler, listener) pair passed to [addEventListener], in order. */
    val eventListeners: List<Pair<Handler, MediaSourceEventListener>> get() = listeners

    /**
     * Only records the pair; no event is ever dispatched to it.
     */
    fun addEventListener(handler: Handler, eventListener: MediaSourceEventListener) {
        listeners.add(handler to eventListener)
    }

    interface MediaSourceFactory {
        fun getSupportedTypes(): IntArray
        fun createMediaSource(uri: Uri): MediaSource
    }
}
