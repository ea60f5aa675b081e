/*
 * Shows DebugUtils' report in a padded, selectable TextView so it can be copied. When the
 * inherited isExpiring flag is true, no content view is set.
 */
package com.obdaro.android.mln.debug

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.obdaro.android.mln.application.InteractionWatchingActivity

/** Shows the debug text of this install. */
class DebugActivity : InteractionWatchingActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!isExpiring) {
            setContentView(TextView(this).apply {
                setTextIsSelectable(true)
                // setPadding takes pixels, so the margin is 32 px whatever the screen density.
                setPadding(32, 32, 32, 32)
                text = DebugUtils.getDebugTextBlob(this@DebugActivity)
            })
        }
    }

    companion object {
        @JvmStatic
        fun newIntent(context: Context) = Intent(context, DebugActivity::class.java)
    }
}
