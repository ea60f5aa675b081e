/*
 * Fetches the app id's settings.json and categories.json in parallel and, once both arrive, stores
 * them, starts a fresh session, opens the home screen with the launch intent's extras and
 * finishes. If either request fails, the error goes into the status text and a toast, and the
 * activity stays open. loadStartMs lives in the companion object, so getElapsedMs measures from
 * the latest load of any instance.
 */
package com.obdaro.android.mln.application.loading

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.activity.HomeScreenActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.mln.session.MLNSession
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber

/**
 * The launcher: loads the current app id's settings and front-page categories from the MLN API,
 * starts a new session and opens the home screen.
 */
class AppLoadingActivity : AppCompatActivity() {
    private var subscription: Subscription? = null
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        status = TextView(this).apply {
            gravity = Gravity.CENTER
            text = getString(R.string.app_name)
        }
        setContentView(status)
        load()
    }

    private fun load() {
        // Reset at every load, so a load started at 1000 ms and read at 1500 ms gives 500.
        loadStartMs = SystemClock.elapsedRealtime()
        val appId = MobileLocalNews.getInstance(this).appId
        val network = MobileLocalNews.getNetworkService()
        // zip emits only once both requests have emitted; an error in either ends the stream and
        // goes to onLoadFailed, and no partial result is kept.
        subscription = Observable.zip(
            network.get("apps/$appId/settings.json"),
            network.get("apps/$appId/categories.json")
        ) { settings, categories -> Pair(settings, categories) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ (settings, categories) -> onLoaded(settings, categories) }, ::onLoadFailed)
    }

    private fun onLoaded(settings: String, categories: String) {
        val showHidden = Persistence.shouldShowHiddenContent(MobileLocalNews.getSharedPreferences(this))
        // Settings are stored before the session starts, because the session's appName reads the
        // APP_NAME setting.
        MobileLocalNews.getSettingRetriever().setSettings(settings)
        MobileLocalNews.getContentRetriever().setCategories(categories, showHidden)
        MLNSession.getExistingInstance(this).startSession(this)
        // Inside apply, intent is this activity's own launch intent, so its extras are passed on
        // to the home screen.
        startActivity(HomeScreenActivity.newIntent(this).apply { intent.extras?.let { putExtras(it) } })
        finish()
    }

    private fun onLoadFailed(error: Throwable) {
        Timber.e(error, "Unable to load the app")
        // The error's own text, such as HttpException's "HTTP 404 <body>", is put into the
        // loading_failed string.
        val message = getString(R.string.loading_failed, error.message)
        status.text = message
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    override fun onDestroy() {
        // Unsubscribing keeps a late result from updating or starting activities from this
        // destroyed screen.
        subscription?.unsubscribe()
        super.onDestroy()
    }

    companion object {
        private var loadStartMs = -1L

        /**
         * Copies only the extras of the given intent; a null intent gives a plain intent for this
         * activity.
         */
        @JvmStatic
        fun newIntent(context: Context, intent: Intent?): Intent =
            Intent(context, AppLoadingActivity::class.java).apply { intent?.extras?.let { putExtras(it) } }

        /** Milliseconds since the last load started, or -1 before any load. */
        @JvmStatic
        fun getElapsedMs(): Long = if (loadStartMs < 0) -1 else SystemClock.elapsedRealtime() - loadStartMs
    }
}
