package com.obdaro.android.mln.app.presenter

import android.content.Context
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.interactor.PushNotificationInteractor
import com.obdaro.mlndata.content.Category
import com.google.common.base.Optional
import rx.Subscription

/**
 * Drives the front page: the categories in the layout that the app's FRONT_PAGE_STYLE asks for
 * ("GRID" gives two columns, anything else a list), the native ad after the first row when
 * there is one, the weather banner, and push notifications that arrive while it shows.
 */
class HomeScreenPresenter(
    private val categories: List<Category>,
    private val pushInteractor: PushNotificationInteractor,
    private val nativeAd: Optional<*>,
    private val showWeatherBanner: Boolean,
    private val frontPageStyle: String?,
    private val useStretchableItems: Boolean,
    context: Context
) {
    interface HomeScreenView {
        fun showWeatherBanner(title: String?)
        fun showItems(items: List<String>, columns: Int, stretchItems: Boolean)
        fun showNotification(notification: Any)
    }

    private val weatherTitle = context.getString(R.string.weather_banner)
    private var view: HomeScreenView? = null
    private var subscription: Subscription? = null

    fun attachView(view: HomeScreenView) {
        this.view = view
        view.showWeatherBanner(if (showWeatherBanner) weatherTitle else null)
        val items = categories.map { it.name }.toMutableList()
        if (nativeAd.isPresent) {
            items.add(minOf(1, items.size), nativeAd.get().toString())
        }
        view.showItems(items, if ("GRID".equals(frontPageStyle, true)) 2 else 1, useStretchableItems)
    }

    fun detachView() {
        subscription?.unsubscribe()
        view = null
    }

    fun refreshSubscriptions(context: Context) {
        subscription?.unsubscribe()
        subscription = pushInteractor.subscribe { notification -> view?.showNotification(notification) }
    }
}
