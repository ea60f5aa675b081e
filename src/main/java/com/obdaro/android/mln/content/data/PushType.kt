/*
 * Kinds of push message: news or weather.
 */
package com.obdaro.android.mln.content.data

enum class PushType {
    NEWS, WEATHER
}
