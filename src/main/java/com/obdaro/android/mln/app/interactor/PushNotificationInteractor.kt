package com.obdaro.android.mln.app.interactor

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

/** Hands the push notifications that arrive while a screen shows to that screen. */
interface PushNotificationInteractor {
    fun subscribe(onNotification: (Any) -> Unit): Subscription

    class Impl(private val notifications: Observable<*>) : PushNotificationInteractor {
        override fun subscribe(onNotification: (Any) -> Unit): Subscription =
            notifications.observeOn(AndroidSchedulers.mainThread())
                .subscribe { notification -> notification?.let(onNotification) }
    }
}
