/*
 * A sealed hierarchy, so a when over FirebaseEvents can be exhaustive; as data classes, events
 * compare by value and print their fields, which BaseEventRecorder's log shows.
 */
package com.obdaro.android.mln.session.firebase

import com.obdaro.android.mln.session.events.Event

/** The events that the Firebase recorder logs. */
sealed class FirebaseEvents : Event {
    enum class ContentType { ARTICLE, VIDEO, GALLERY, AUDIO }

    data class Screen(val screenName: String) : FirebaseEvents()
    data class AppOpen(val openToName: String) : FirebaseEvents()
    data class Paywall(val paywallStatus: String) : FirebaseEvents()
    /**
     * isJoining is true for a join; PushUtils passes true on opt-in and false on opt-out.
     */
    data class ChangeGroup(val isJoining: Boolean, val group: String) : FirebaseEvents()
    data class Share(val shareId: String) : FirebaseEvents()
    data class ViewContent(
        val contentId: String,
        val contentName: String,
        val contentCategory: String,
        val contentType: ContentType
    ) : FirebaseEvents()
    data class SelectContent(val contentId: String, val contentType: ContentType) : FirebaseEvents()
    data class ScrollContent(val contentId: String, val contentType: ContentType, val distance: Long) : FirebaseEvents()
}
