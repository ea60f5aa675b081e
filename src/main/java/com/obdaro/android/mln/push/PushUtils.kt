package com.obdaro.android.mln.push

import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.mln.session.firebase.FirebaseEvents

/** Opting in or out of push notifications, recorded as joining or leaving the push group. */
object PushUtils {
    private const val PUSH_GROUP = "push"

    @JvmStatic
    fun optIn(session: MLNSession) = setOptedIn(session, true)

    @JvmStatic
    fun optOut(session: MLNSession) = setOptedIn(session, false)

    /**
     * The preference is saved before the group change is recorded. Both happen on every call, even
     * when the value is unchanged.
     */
    private fun setOptedIn(session: MLNSession, optedIn: Boolean) {
        MobileLocalNews.getPushModule().setOptedIn(optedIn)
        session.recordEvent(FirebaseEvents.ChangeGroup(optedIn, PUSH_GROUP))
    }
}
