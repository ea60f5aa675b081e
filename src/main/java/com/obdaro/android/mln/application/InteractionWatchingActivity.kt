package com.obdaro.android.mln.application

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.obdaro.android.mln.application.loading.AppLoadingActivity

/**
 * Base of the app's screens. A screen opened while the app is not loaded in this process (the
 * process was recreated straight into it) goes back to loading and finishes.
 */
open class InteractionWatchingActivity : AppCompatActivity() {
    var isExpiring = false
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!MobileLocalNews.getSettingRetriever().isLoaded) {
            isExpiring = true
            startActivity(AppLoadingActivity.newIntent(this, intent))
            finish()
        }
    }

    fun configureAdRequest(contextId: ContextId, targeting: AdTargeting) {
        MobileLocalNews.getAdModule().configureAdRequest(this, contextId, targeting)
    }
}
