package com.obdaro.ads.config.constants

/** Where in the app an ad is requested. */
enum class ContextId {
    FRONT_PAGE
}
