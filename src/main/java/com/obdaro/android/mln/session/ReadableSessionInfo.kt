package com.obdaro.android.mln.session

/** What the recorders may read about the current session. */
interface ReadableSessionInfo {
    /**
     * Null until the session's first start.
     */
    val sessionId: String?
    val appId: String
}
