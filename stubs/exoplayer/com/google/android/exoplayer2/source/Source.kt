// Stand-in for ExoPlayer 2.10's API (no playback), kept in stubs/: only what ExoUtils calls.
// It plays and draws nothing; it keeps what it is given so tests can read it back.
package com.google.android.exoplayer2.source

import android.net.Uri
import com.google.android.exoplayer2.upstream.DataSource

interface MediaSource

interface MediaSourceEventListener

class ProgressiveMediaSource(val uri: Uri, val dataSourceFactory: DataSource.Factory) : MediaSource {
    class Factory(val dataSourceFactory: DataSource.Factory) {
        fun createMediaSource(uri: Uri): ProgressiveMediaSource = ProgressiveMediaSource(uri, dataSourceFactory)
    }
}

/** [length] is the number of track groups; 0 means empty. */
class TrackGroupArray(val length: Int = 0) {
    /**
     * Compares by identity, unlike ExoPlayer's, which compares the groups.
     */
    fun isEmpty(): Boolean = length == 0
}
