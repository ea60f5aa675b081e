// Stand-in for ExoPlayer 2.10's API (no playback), kept in stubs/: only what ExoUtils calls.
// It plays and draws nothing; it keeps what it is given so tests can read it back.
package com.google.android.exoplayer2.source.smoothstreaming

import android.net.Uri
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.upstream.DataSource

class SsMediaSource(
    val uri: Uri,
    val chunkSourceFactory: DefaultSsChunkSource.Factory,
    val manifestDataSourceFactory: DataSource.Factory?
) : MediaSource {
    class Factory(
        val chunkSourceFactory: DefaultSsChunkSource.Factory,
        val manifestDataSourceFactory: DataSource.Factory?
    ) {
        fun createMediaSource(uri: Uri): SsMediaSource =
            SsMediaSource(uri, chunkSourceFactory, manifestDataSourceFactory)
    }
}

class DefaultSsChunkSource private constructor() {
    class Factory(val dataSourceFactory: DataSource.Factory)
}
