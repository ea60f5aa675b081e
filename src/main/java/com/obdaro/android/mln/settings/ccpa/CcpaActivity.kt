/*
 * Opens a privacy page in a WebView: the CONTROLS page takes its URL from the current
 * CCPA_CONTROLS_URL setting, the POLICY page from the url extra. Each opening records a Screen
 * event named by origin and page.
 */
package com.obdaro.android.mln.settings.ccpa

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.mln.session.firebase.FirebaseEvents
import com.obdaro.mlndata.content.ccpa.CcpaConfiguration

/**
 * The California privacy pages: the privacy controls (the CCPA_CONTROLS_URL setting) or a
 * privacy policy URL, in a web view.
 */
class CcpaActivity : AppCompatActivity() {
    enum class CcpaPage { CONTROLS, POLICY }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without the page extra this cast throws, so intents must come from newIntent.
        val page = intent.getSerializableExtra(EXTRA_PAGE) as CcpaPage
        // CONTROLS ignores any url extra and reads the setting at open time.
        val url = if (page == CcpaPage.CONTROLS) {
            CcpaConfiguration.from(MobileLocalNews.getSettingRetriever()).controlsUrl
        } else {
            intent.getStringExtra(EXTRA_URL)
        }
        // From the popup on the controls page the event name is "Popup/CCPA/CONTROLS".
        val from = if (intent.getBooleanExtra(EXTRA_FROM_SETTINGS, false)) "Settings" else "Popup"
        MLNSession.getExistingInstance(this).recordEvent(FirebaseEvents.Screen("$from/CCPA/$page"))
        // With a null URL nothing is loaded and the view stays blank.
        setContentView(WebView(this).apply { url?.let { loadUrl(it) } })
    }

    companion object {
        private const val EXTRA_PAGE = "page"
        private const val EXTRA_FROM_SETTINGS = "from_settings"
        private const val EXTRA_URL = "url"

        /**
         * JvmOverloads lets Java callers leave out url, which only the POLICY page reads.
         */
        @JvmStatic
        @JvmOverloads
        fun newIntent(context: Context, page: CcpaPage, fromSettings: Boolean, url: String? = null): Intent =
            Intent(context, CcpaActivity::class.java)
                .putExtra(EXTRA_PAGE, page)
                .putExtra(EXTRA_FROM_SETTINGS, fromSettings)
                .putExtra(EXTRA_URL, url)
    }
}
