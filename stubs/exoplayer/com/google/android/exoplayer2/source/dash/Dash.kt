// Stand-in for ExoPlayer 2.10's API (no playback), kept in stubs/: only what ExoUtils calls.
// It plays and draws nothing; it keeps what it is given so tests can read it back.
package com.google.android.exoplayer2.source.dash

import android.net.Uri
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.upstream.DataSource

class DashMediaSource(
    val uri: Uri,
    val chunkSourceFactory: DefaultDashChunkSource.Factory,
    val manifestDataSourceFactory: DataSource.Factory?
) : MediaSource {
    class Factory(
        val chunkSourceFactory: DefaultDashChunkSource.Factory,
        val manifestDataSourceFactory: DataSource.Factory?
    ) {
        fun createMediaSource(uri: Uri): DashMediaSource =
            DashMediaSource(uri, chunkSourceFactory, manifestDataSourceFactory)
    }
}

class DefaultDashChunkSource private constructor() {
    class Factory(val dataSourceFactory: DataSource.Factory)
}
