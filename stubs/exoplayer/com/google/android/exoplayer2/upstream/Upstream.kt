// Stand-in for ExoPlayer 2.10's API (no playback), kept in stubs/: only what ExoUtils calls.
// It plays and draws nothing; it keeps what it is given so tests can read it back.
package com.google.android.exoplayer2.upstream

import android.content.Context

interface DataSource {
    interface Factory
}

class DefaultBandwidthMeter

class DefaultDataSourceFactory(
    val context: Context,
    val listener: DefaultBandwidthMeter?,
    val baseDataSourceFactory: DataSource.Factory
) : DataSource.Factory

class DefaultHttpDataSource private constructor() {
    companion object {
        const val DEFAULT_CONNECT_TIMEOUT_MILLIS = 8000
        const val DEFAULT_READ_TIMEOUT_MILLIS = 8000
    }
}

class DefaultHttpDataSourceFactory(
    val userAgent: String,
    val listener: DefaultBandwidthMeter?,
    val connectTimeoutMillis: Int,
    val readTimeoutMillis: Int,
    val allowCrossProtocolRedirects: Boolean
) : DataSource.Factory
