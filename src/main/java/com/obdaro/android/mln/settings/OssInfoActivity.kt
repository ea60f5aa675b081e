/*
 * Shows a fixed list of open source libraries and their licences, one per line, in a padded
 * TextView; nothing is read from the build.
 */
package com.obdaro.android.mln.settings

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** Lists the open source libraries the app uses. */
class OssInfoActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply {
            // Padding is in pixels, not density-independent units.
            setPadding(32, 32, 32, 32)
            text = LIBRARIES.joinToString("\n")
        })
    }

    companion object {
        /**
         * Public, so other code can read the same list; an entry appears on screen only if it is
         * added here.
         */
        val LIBRARIES = listOf(
            "AndroidX (Apache License 2.0)",
            "Material Components for Android (Apache License 2.0)",
            "ExoPlayer (Apache License 2.0)",
            "Guava (Apache License 2.0)",
            "Okio (Apache License 2.0)",
            "Picasso (Apache License 2.0)",
            "RxJava and RxAndroid (Apache License 2.0)",
            "Timber (Apache License 2.0)"
        )
    }
}
