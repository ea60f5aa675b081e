// Stand-in for ExoPlayer 2.10's API (no playback), kept in stubs/: only what ExoUtils calls.
// It plays and draws nothing; it keeps what it is given so tests can read it back.
package com.google.android.exoplayer2.ext.ima

import android.content.Context
import android.net.Uri
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventListener
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.source.ads.AdsLoader

class ImaAdsLoader(
    val context: Context,
    val adTagUri: Uri,
    val adEventListener: AdEventListener?
) : AdsLoader {
    var player: ExoPlayer? = null
        private set
    var released = false
        private set

    fun setPlayer(player: ExoPlayer?) { this.player = player }

    /**
     * Only sets a flag; the real loader releases its IMA ad resources here.
     */
    fun release() { released = true }

    class Builder(val context: Context) {
        private var adEventListener: AdEventListener? = null

        fun setAdEventListener(listener: AdEventListener): Builder = apply { adEventListener = listener }

        fun buildForAdTag(adTagUri: Uri): ImaAdsLoader = ImaAdsLoader(context, adTagUri, adEventListener)
    }
}
