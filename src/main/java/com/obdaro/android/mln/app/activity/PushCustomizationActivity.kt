package com.obdaro.android.mln.app.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.obdaro.android.mln.application.InteractionWatchingActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.content.data.PushType

/**
 * Lets the user choose the alert topics (the app's PUSH_TOPICS setting) of one push type.
 */
class PushCustomizationActivity : InteractionWatchingActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isExpiring) {
            return
        }
        val type = intent.getSerializableExtra(EXTRA_PUSH_TYPE) as? PushType ?: PushType.NEWS
        val prefs = MobileLocalNews.getSharedPreferences(this)
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        list.addView(TextView(this).apply {
            text = "${type.name.lowercase().replaceFirstChar { it.uppercase() }} alerts"
            textSize = 22f
        })
        MobileLocalNews.getSettingRetriever().getSettingForKey("PUSH_TOPICS").or("")
            .split(',').filter { it.isNotBlank() }.forEach { topic ->
                val key = "push_topic_${type.name}_$topic"
                list.addView(CheckBox(this).apply {
                    text = topic
                    isChecked = prefs.getBoolean(key, true)
                    setOnCheckedChangeListener { _, checked -> prefs.edit().putBoolean(key, checked).apply() }
                })
            }
        setContentView(ScrollView(this).apply { addView(list) })
    }

    companion object {
        private const val EXTRA_PUSH_TYPE = "push_type"

        @JvmStatic
        fun getLaunchIntent(context: Context, type: PushType): Intent =
            Intent(context, PushCustomizationActivity::class.java).putExtra(EXTRA_PUSH_TYPE, type)
    }
}
