// Stand-in for ExoPlayer 2.10's API (no playback), kept in stubs/: only what ExoUtils calls.
// It plays and draws nothing; it keeps what it is given so tests can read it back.
package com.google.android.exoplayer2.util

import android.net.Uri
import com.google.android.exoplayer2.C

object Util {
    private val SMOOTH_STREAMING = Regex(""".*\.isml?(/manifest)?""")

    /** By the uri path's extension (case-insensitive): .mpd, .m3u8, .ism/.isml[/manifest], else TYPE_OTHER. */
    @JvmStatic
    fun inferContentType(uri: Uri): Int {
        val path = uri.path?.lowercase() ?: return C.TYPE_OTHER
        return when {
            path.endsWith(".mpd") -> C.TYPE_DASH
            path.endsWith(".m3u8") -> C.TYPE_HLS
            SMOOTH_STREAMING.matches(path) -> C.TYPE_SS
            else -> C.TYPE_OTHER
        }
    }
}
