package com.obdaro.android.mln.ads.mediation

import android.app.Activity
import com.obdaro.ads.config.constants.ContextId
import timber.log.Timber

/**
 * Stand-in for the ad mediation module: the ad networks are not part of this build, so requests
 * are only kept and logged, and there is no native ad.
 */
class AdModule {
    val frontPageNativeAd: Any? = null
    var lastRequest: Pair<ContextId, AdTargeting>? = null
        private set

    fun configureAdRequest(activity: Activity, contextId: ContextId, targeting: AdTargeting) {
        Timber.d("Ad request for %s on %s: %s", contextId, activity.localClassName, targeting)
        lastRequest = Pair(contextId, targeting)
    }
}
