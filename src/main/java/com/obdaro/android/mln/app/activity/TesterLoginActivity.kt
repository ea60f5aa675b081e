package com.obdaro.android.mln.app.activity

import android.content.SharedPreferences
import com.google.common.base.Optional

/**
 * The tester sign-in: credentials of the last successful sign-in are cached so the app selection
 * panel starts pre-filled.
 */
class TesterLoginActivity {
    companion object {
        private const val CACHED_USER = "tester_user"
        private const val CACHED_PASSWORD = "tester_password"

        @JvmStatic
        fun getCachedUser(prefs: SharedPreferences): Optional<String> =
            Optional.fromNullable(prefs.getString(CACHED_USER, null))

        @JvmStatic
        fun getCachedPassword(prefs: SharedPreferences): Optional<String> =
            Optional.fromNullable(prefs.getString(CACHED_PASSWORD, null))

        @JvmStatic
        fun cacheCredentials(prefs: SharedPreferences, user: String, password: String) =
            prefs.edit().putString(CACHED_USER, user).putString(CACHED_PASSWORD, password).apply()
    }
}
