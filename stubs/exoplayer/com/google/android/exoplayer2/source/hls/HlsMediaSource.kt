// Stand-in for ExoPlayer 2.10's API (no playback), kept in stubs/: only what ExoUtils calls.
// It plays and draws nothing; it keeps what it is given so tests can read it back.
package com.google.android.exoplayer2.source.hls

import android.net.Uri
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.upstream.DataSource

class HlsMediaSource(val uri: Uri, val dataSourceFactory: DataSource.Factory) : MediaSource {
    class Factory(val dataSourceFactory: DataSource.Factory) {
        fun createMediaSource(uri: Uri): HlsMediaSource = HlsMediaSource(uri, dataSourceFactory)
    }
}
