/*
 * Shows the app's settings screen and sits between the preference widgets and a SettingsPresenter
 * supplied by the host activity. onCreatePreferences inflates the preference XML into a named
 * private shared-preferences file and binds each preference by key. It fails at once if a key is
 * missing. onActivityCreated then fetches the presenter, which is attached in onResume and
 * detached in onPause. The presenter sets visibility and values through the SettingsView methods.
 * Clicks and changes are routed by key to other screens, the browser or the presenter, and tapping
 * the version entry unlocks a hidden debug mode.
 */
package com.obdaro.android.mln.app.fragment

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.Preference.OnPreferenceChangeListener
import androidx.preference.Preference.OnPreferenceClickListener
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference

import com.obdaro.android.mln.BuildConfig
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.activity.PushCustomizationActivity
import com.obdaro.android.mln.app.presenter.SettingsPresenter
import com.obdaro.android.mln.app.presenter.SettingsPresenter.SettingsView
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.content.data.PushType
import com.obdaro.android.mln.debug.DebugActivity
import com.obdaro.android.mln.debug.DebugUtils
import com.obdaro.android.mln.push.PushUtils
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.mln.settings.OssInfoActivity
import com.obdaro.android.mln.settings.ccpa.CcpaActivity
import com.obdaro.mlndata.content.SettingRetriever
import com.obdaro.mlndata.content.ccpa.CcpaConfiguration
import com.obdaro.mlndata.weather.service.WeatherService.Units
import com.google.common.base.Preconditions
import com.google.common.base.Throwables

import java.io.File
import java.io.IOException
import java.nio.charset.Charset

import okio.buffer
import okio.sink
import okio.source

import rx.Observable
import rx.SingleSubscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

/**
 * Acts as the click listener, the change listener and the presenter's view all at once. Every
 * bound preference therefore reports back to this one instance, which branches on the preference
 * key.
 */
class SettingsFragment : PreferenceFragmentCompat(), OnPreferenceClickListener, OnPreferenceChangeListener,
    View.OnClickListener, SettingsView {
    // Main Settings
    private lateinit var pushCategory: PreferenceCategory
    /**
     * The push switch reports through onPreferenceChange. The system-settings and customize
     * entries report through onPreferenceClick.
     */
    private lateinit var pushSwitch: SwitchPreference
    private lateinit var pushSettings: Preference
    private lateinit var pushSound: SwitchPreference
    private lateinit var pushVibration: SwitchPreference
    private lateinit var customizeAlerts: Preference
    private lateinit var appSettingsCategory: PreferenceCategory
    private lateinit var autoPlay: ListPreference
    private lateinit var tempUnits: ListPreference

    // About
    private lateinit var infoCategory: PreferenceCategory
    private lateinit var helpPreference: Preference
    private lateinit var debugPreference: Preference
    private lateinit var feedbackPreference: Preference
    private lateinit var appVersion: Preference
    private lateinit var termsOfService: Preference
    private lateinit var privacyControls: Preference
    private lateinit var privacyPolicy: Preference
    private lateinit var openSource: Preference
    private lateinit var devTeam: Preference

    /**
     * Assigned in onActivityCreated from the host activity. Because the field is lateinit, any use
     * before that point throws.
     */
    private lateinit var presenter: SettingsPresenter
    /**
     * These are the stored entry values of the auto-play and temperature lists, read from string
     * resources. They are used both to check incoming changes and to pick the list entry to show.
     */
    private lateinit var enabledValue: String
    private lateinit var wifiValue: String
    private lateinit var disabledValue: String
    private lateinit var celsiusValue: String
    private lateinit var fahrenheitValue: String
    /**
     * Counts taps on the version entry. Reaching CLICKS_TO_ENABLE_DEBUG turns debug mode on, and
     * setDebugMode either resets the count to 0 or seeds it at the threshold.
     */
    private var debugClickCount: Int = 0
    /**
     * Mirrors the last CcpaConfiguration.isLive. It decides whether the privacy policy opens in
     * CcpaActivity or in the browser.
     */
    private var hasCcpa: Boolean = false
    /**
     * Holds the log-capture job started by sendEmail so that onDestroy can cancel it.
     */
    private var feedbackSubscription: Subscription? = null

    /**
     * Inflates and binds every preference, wires listeners to this fragment and fills in the
     * summaries that do not depend on the presenter. It runs before onActivityCreated, so it must
     * not touch the presenter.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.also {
            // The name and mode must be set before setPreferencesFromResource. Otherwise the
            // inflated preferences would read from and save to the default shared-preferences file
            // instead of this one.
            it.sharedPreferencesName = MobileLocalNews.SHARED_PREFS_NAME
            it.sharedPreferencesMode = Context.MODE_PRIVATE
        }
        setPreferencesFromResource(R.xml.preferences, rootKey)

        enabledValue = getString(R.string.enabled_value)
        wifiValue = getString(R.string.wifi_only_value)
        disabledValue = getString(R.string.disabled_value)
        celsiusValue = getString(R.string.celsius_value)
        fahrenheitValue = getString(R.string.fahrenheit_value)

        // Each lookup falls through to error(), which throws IllegalStateException naming the
        // resource entry. A key missing from the XML therefore stops the screen from opening
        // instead of leaving a lateinit field unset.
        pushCategory = findPreference(getString(R.string.PREFS_PUSH_CATEGORY))
            ?: error("Unable to find preference for ${resources.getResourceEntryName(R.string.PREFS_PUSH_CATEGORY)}")

        pushSwitch = findPreference(getString(R.string.ns_news_alerts))
            ?: error("Unable to find preference for ${resources.getResourceEntryName(R.string.ns_news_alerts)}")

        pushSwitch.apply {
            onPreferenceChangeListener = this@SettingsFragment
        }

        pushSettings = findPreference(getString(R.string.ns_system_settings))
            ?: error("Unable to find preference for ${resources.getResourceEntryName(R.string.ns_system_settings)}")

        pushSettings.apply {
            onPreferenceClickListener = this@SettingsFragment
        }

        customizeAlerts = findPreference(getString(R.string.ns_customize_alerts))
            ?: error("Unable to find preference for ${resources.getResourceEntryName(R.string.ns_customize_alerts)}")

        customizeAlerts.apply {
            onPreferenceClickListener = this@SettingsFragment
        }

        // Sound and vibrate get no listener, so the preference framework alone stores their
        // toggles. The presenter can only disable or hide them.
        pushSound = findPreference(getString(R.string.PREFS_SETTINGS_NOTIFICATION_SOUND))
            ?: error("Unable to find preference for ${resources.getResourceEntryName(R.string.PREFS_SETTINGS_NOTIFICATION_SOUND)}")

        pushVibration = findPreference(getString(R.string.PREFS_SETTINGS_NOTIFICATION_VIBRATE))
            ?: error("Unable to find preference for ${resources.getResourceEntryName(R.string.PREFS_SETTINGS_NOTIFICATION_VIBRATE)}")

        appSettingsCategory = findPreference(getString(R.string.PREFS_APP_SETTINGS_CATEGORY))
            ?: error("Unable to find preference for ${resources.getResourceEntryName(R.string.PREFS_APP_SETTINGS_CATEGORY)}")

        autoPlay = findPreference(getString(R.string.cnt_autoplay))
            ?: error("Unable to find preference for ${resources.getResourceEntryName(R.string.cnt_autoplay)}")

        autoPlay.apply {
            onPreferenceChangeListener = this@SettingsFragment
        }

        tempUnits = findPreference(getString(R.string.PREFS_SETTING_WEATHER_UNITS))
            ?: error(
                "Unable to find preference for ${resources.getResourceEntryName(R.string.PREFS_SETTING_WEATHER_UNITS)}"
            )

        tempUnits.apply {
            onPreferenceChangeListener = this@SettingsFragment
        }

        infoCategory = findPreference(getString(R.string.PREFS_ABOUT_CATEGORY))
            ?: error("Unable to find preference for ${resources.getResourceEntryName(R.string.PREFS_ABOUT_CATEGORY)}")

        helpPreference = findPreference(getString(R.string.PREFS_HELP))
            ?: error("Unable to find preference for ${resources.getResourceEntryName(R.string.PREFS_HELP)}")

        helpPreference.apply {
            onPreferenceClickListener = this@SettingsFragment
        }

        // The debug and feedback entries start hidden, and only setDebugMode(true) shows them. A
        // tap on either one is still dispatched by key in onPreferenceClick.
        debugPreference = findPreference<Preference>(getString(R.string.PREFS_DEBUG_MENU_KEY))
            ?.apply {
                onPreferenceClickListener = this@SettingsFragment
                isVisible = false
            }
            ?: error("Unable to find preference for ${resources.getResourceEntryName(R.string.PREFS_DEBUG_MENU_KEY)}")

        feedbackPreference = findPreference<Preference>(getString(R.string.PREFS_FEEDBACK_KEY))
            ?.apply {
                onPreferenceClickListener = this@SettingsFragment
                isVisible = false
            }
            ?: error("Unable to find preference for ${resources.getResourceEntryName(R.string.PREFS_FEEDBACK_KEY)}")

        appVersion = findPreference(getString(R.string.PREFS_APP_VERSION))
            ?: error("Unable to find preference for ${resources.getResourceEntryName(R.string.PREFS_APP_VERSION)}")

        appVersion.apply {
            // The summary shows the build's version name prefixed with "v", for example "v5.2.0".
            summary = "v${BuildConfig.VERSION_NAME}"
            onPreferenceClickListener = this@SettingsFragment
        }

        termsOfService = findPreference(getString(R.string.PREFS_TERMS_OF_SERVICE))
            ?: error("Unable to find preference for ${resources.getResourceEntryName(R.string.PREFS_TERMS_OF_SERVICE)}")

        termsOfService.apply {
            onPreferenceClickListener = this@SettingsFragment
        }

        privacyControls = findPreference(getString(R.string.PREFS_PRIVACY_CONTROLS))
            ?: error(
                "Unable to find preference for ${resources.getResourceEntryName(R.string.PREFS_PRIVACY_CONTROLS)}"
            )

        privacyControls.apply {
            onPreferenceClickListener = this@SettingsFragment
        }

        privacyPolicy = findPreference(getString(R.string.PREFS_PRIVACY_POLICY))
            ?: error("Unable to find preference for ${resources.getResourceEntryName(R.string.PREFS_PRIVACY_POLICY)}")

        // The title and summary use the remote setting when one exists for the key and fall back
        // to the fixed defaults otherwise.
        MobileLocalNews.getSettingRetriever().also { setting ->
            privacyPolicy.apply {
                title = setting.getSettingForKey("PP_TITLE").or(DEFAULT_PRIVACY_TITLE)
                summary = setting.getSettingForKey("PP_DETAIL").or("View Privacy Policy")
                onPreferenceClickListener = this@SettingsFragment
            }
        }

        openSource = findPreference(getString(R.string.PREFS_OPEN_SOURCE_SOFTWARE))
            ?: error(
                "Unable to find preference for ${resources.getResourceEntryName(R.string.PREFS_OPEN_SOURCE_SOFTWARE)}"
            )

        openSource.apply {
            onPreferenceClickListener = this@SettingsFragment
        }

        devTeam = findPreference(getString(R.string.PREFS_DEVELOPMENT_TEAM))
            ?: error(
                "Unable to find preference for ${resources.getResourceEntryName(R.string.PREFS_DEVELOPMENT_TEAM)}"
            )

        devTeam.apply {
            onPreferenceClickListener = this@SettingsFragment
        }
    }

    /**
     * Checks that the host activity implements Callbacks and takes its presenter. If it does not,
     * checkState throws IllegalStateException with the given message.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val activity = activity

        Preconditions.checkState(activity is SettingsFragment.Callbacks, "Activity must implement Callbacks")
        presenter = (activity as SettingsFragment.Callbacks).settingsPresenter
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Paints the list root with the stream background colour, but only when the superclass
        // actually returned a view.
        return super.onCreateView(inflater, container, savedInstanceState)?.also { view ->
            ContextCompat.getColor(view.context, R.color.stream_background_color).also { color ->
                view.setBackgroundColor(color)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Hands the session's stored debug flag to the presenter before the view is attached. If
        // the fragment is already detached from its activity, this step is skipped.
        activity?.also { a ->
            presenter.setDebugMode(MLNSession.getExistingInstance(a).inDebugMode())
        }

        // attachView here and detachView in onPause mark the only window in which this fragment
        // passes itself to the presenter.
        presenter.attachView(this)
    }

    override fun onPause() {
        super.onPause()
        presenter.detachView()
    }

    override fun onDestroy() {
        // A log capture still running when the screen goes away sends no e-mail.
        feedbackSubscription?.unsubscribe()
        super.onDestroy()
    }

    /**
     * This only hides the entry. Passing false leaves it as it already is rather than showing it
     * again.
     */
    override fun hideDoAppBranding(shouldHide: Boolean) {
        if (shouldHide)
            devTeam.isVisible = false
    }

    override fun hidePushPreference() {
        // Hiding the category also hides the switch, settings, sound, vibrate and customize
        // entries inside it.
        pushCategory.isVisible = false
    }

    override fun hideSoundVibrate() {
        pushSound.isVisible = false
        pushVibration.isVisible = false
    }

    override fun hideTopics() {
        customizeAlerts.isVisible = false
    }

    override fun hidePushSwitch() {
        pushSwitch.isVisible = false
    }

    override fun hidePushSettings() {
        pushSettings.isVisible = false
    }

    override fun setPushEnabled(shouldEnable: Boolean) {
        pushSwitch.isChecked = shouldEnable
    }

    /**
     * Sound and vibrate are greyed out rather than hidden, so their stored values stay visible
     * while push is off.
     */
    override fun setPushOptionsEnabled(shouldEnable: Boolean) {
        pushSound.isEnabled = shouldEnable
        pushVibration.isEnabled = shouldEnable
    }

    override fun hideWeatherPreference() {
        tempUnits.isVisible = false
    }

    /**
     * Picks the list value for the unit, then copies the matching display label into the summary.
     * The value must be set first because entry is looked up from the current value. Any unit
     * other than IMPERIAL or METRIC throws IllegalArgumentException.
     */
    override fun updateSelectedUnits(units: Units) {
        val entryValue = when (units) {
            Units.IMPERIAL -> fahrenheitValue
            Units.METRIC -> celsiusValue
            else -> throw IllegalArgumentException("Unknown unit:$units")
        }

        tempUnits.apply {
            value = entryValue
            summary = entry
        }
    }

    /**
     * Same pattern as updateSelectedUnits. If autoPlayValue is not one of the list's entry values,
     * entry finds no label and the summary is cleared.
     */
    override fun updateAutoPlay(autoPlayValue: String) {
        autoPlay.apply {
            value = autoPlayValue
            summary = entry
        }
    }

    /**
     * Keeps the session flag, the two debug entries and the tap counter in step. Nothing changes
     * while the fragment has no activity.
     */
    override fun setDebugMode(shouldShow: Boolean) {
        activity?.also { a ->

            MLNSession.getExistingInstance(a).also { app ->
                if (shouldShow != app.inDebugMode()) {
                    app.setDebugMode(shouldShow)
                }
            }

            // Showing the entries seeds the counter at 10, so the next version tap makes it 11 and
            // shows the build info instead of the countdown. Hiding them resets it to 0, so all 10
            // taps are needed again.
            if (shouldShow) {
                debugPreference.isVisible = true
                feedbackPreference.isVisible = true
                debugClickCount = CLICKS_TO_ENABLE_DEBUG
                // Seed the counter if we come back to here.
            } else {
                debugPreference.isVisible = false
                feedbackPreference.isVisible = false
                debugClickCount = 0
            }
        }
    }

    /**
     * When CCPA is live, the controls entry appears with its text taken from the config, and
     * privacy-policy taps go to the CCPA screen.
     */
    override fun configureCcpa(config: CcpaConfiguration) {
        hasCcpa = config.isLive
        if (config.isLive) {
            privacyControls.isVisible = true
            privacyControls.title = config.settingsText.controlSettingText
            privacyControls.summary = config.settingsText.controlSummary
        } else {
            privacyControls.isVisible = false
        }
    }

    /**
     * Dispatches on the preference key. Keys are compared in the order listed, so if two
     * preferences shared a key, only the first branch would run.
     */
    override fun onPreferenceClick(preference: Preference): Boolean {
        val settings = MobileLocalNews.getSettingRetriever()

        when (preference.key) {
            customizeAlerts.key -> launchAlertCustomization()
            pushSettings.key -> launchSystemSettings()
            helpPreference.key -> launchHelp(settings)
            appVersion.key -> appVersionHit()
            termsOfService.key -> launchTermsOfService(settings)
            privacyControls.key -> launchPrivacyControls()
            privacyPolicy.key -> launchPrivacyPolicy(settings, hasCcpa)
            openSource.key -> launchOSS()
            devTeam.key -> launchDevTeamSite()
            debugPreference.key -> launchDebugMenu()
            feedbackPreference.key -> launchContactSupport(settings)
        }
        // Returning true marks every click as handled, including clicks whose key matches no
        // branch.
        return true
    }

    /**
     * Turns a pending change into a push opt-in or opt-out, a weather unit or an auto-play value,
     * and hands it to the presenter.
     */
    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
        val session = MLNSession.getExistingInstance(activity)

        when (preference.key) {
            pushSwitch.key -> {
                (newValue as Boolean).run {
                    if (this)
                        PushUtils.optIn(session)
                    else
                        PushUtils.optOut(session)
                    presenter.setPushEnabled(this)
                }
            }

            tempUnits.key -> {
                // Maps the stored list value back to units; for example, the fahrenheit value
                // string gives IMPERIAL. Any other string throws IllegalArgumentException.
                val units = when (newValue as String) {
                    celsiusValue -> Units.METRIC
                    fahrenheitValue -> Units.IMPERIAL
                    else -> throw IllegalArgumentException("Unknown units value:$newValue")
                }
                presenter.setWeatherUnits(units)
            }

            autoPlay.key -> {
                // Only validates the value. Each known value maps to itself, so the presenter
                // receives the same string, and anything else throws.
                val autoplayValue = when (newValue as String) {
                    enabledValue -> enabledValue
                    wifiValue -> wifiValue
                    disabledValue -> disabledValue
                    else -> throw IllegalArgumentException("Unknown autoPlay value:$newValue")
                }
                presenter.setAutoPlay(autoplayValue)
            }

            else -> {
                Timber.e("Unknown preference:${preference.key}: -> val:$newValue")
            }
        }
        // Returning true lets the preference framework save the new value. An exception thrown
        // above escapes before anything is saved.
        return true
    }

    override fun onClick(v: View) {

    }

    /**
     * The per-app notification settings screen is opened only on API 26 (O) and later. Older
     * releases show a toast instead.
     */
    private fun launchSystemSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val settingsItn = Intent()
            settingsItn.apply {
                action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                putExtra(Settings.EXTRA_APP_PACKAGE, requireContext().packageName)
            }
            startActivity(settingsItn)
        } else {
            Toast.makeText(activity, "This action is unsupported on this device OS.", Toast.LENGTH_SHORT)
                .show()
        }
    }

    private fun launchAlertCustomization() {
        // Opens customization for NEWS topics when the push module supports push, and for WEATHER
        // otherwise.
        val type = if (MobileLocalNews.getPushModule().doesAppSupportPush()) PushType.NEWS else PushType.WEATHER
        startActivity(PushCustomizationActivity.getLaunchIntent(requireContext(), type))
    }

    private fun launchContactSupport(settings: SettingRetriever) {
        val supportEmail = settings.getSettingForKey("SUPPORT_EMAIL").or("help@vendor.example")
        sendEmail(supportEmail)
    }

    /**
     * Opens the remote FAQ address in a browser. When the setting is absent, only a toast appears.
     */
    private fun launchHelp(settings: SettingRetriever) {
        val faqUrl = settings.getSettingForKey("SUPPORT_WEBSITE").orNull()
        if (faqUrl != null) {
            val url = Intent(Intent.ACTION_VIEW, Uri.parse(faqUrl))
            startActivity(url)
        } else {
            Toast.makeText(activity, "Unable to open FAQ Page. Url missing.", Toast.LENGTH_SHORT)
                .show()
        }
    }

    /**
     * Counts taps and picks the toast to show. For example, taps 1 to 6 show build info, taps 7, 8
     * and 9 say 3, 2 and 1 taps remain, and tap 10 asks the presenter to turn debug mode on.
     */
    private fun appVersionHit() {
        debugClickCount++
        val message = when {
            debugClickCount == CLICKS_TO_ENABLE_DEBUG -> {
                presenter.setDebugMode(true)
                getString(R.string.enable_debug_mode)
            }

            debugClickCount in 7..9 -> {
                getString(R.string.entering_debug_mode, (CLICKS_TO_ENABLE_DEBUG - debugClickCount))
            }

            else -> {
                // Every other count lands here, including counts past the threshold.
                getString(R.string.build_info, "February 12 2020", 18)
            }
        }
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }

    private fun launchTermsOfService(settings: SettingRetriever) {
        val url = settings.getSettingForKey("MLN_TERMS").orNull()
        loadUrl(url)
    }

    private fun launchPrivacyControls() {
        activity?.also { a ->
            val intent = CcpaActivity.newIntent(a, CcpaActivity.CcpaPage.CONTROLS, true)
            startActivity(intent)
        }
    }

    /**
     * With CCPA live, the policy address is passed to the CCPA policy page. Otherwise it opens in
     * the browser, and nothing opens if the address is missing.
     */
    private fun launchPrivacyPolicy(settings: SettingRetriever, hasCcpa: Boolean) {
        val url = settings.getSettingForKey("MLN_PRIVACY_POLICY").orNull()
        if (hasCcpa) {
            launchCcpaActivity(url)
        } else {
            loadUrl(url)
        }
    }

    private fun launchOSS() {
        startActivity(Intent(activity, OssInfoActivity::class.java))
    }

    private fun launchDevTeamSite() {
        val url = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse("http://www.vendor.example")
        }
        startActivity(url)
    }

    private fun launchDebugMenu() {
        activity?.also {
            startActivity(DebugActivity.newIntent(it))
        }
    }

    /**
     * Shows a toast, then either sends the e-mail at once without logs or first captures the logs
     * off the main thread. Every path ends in sendFeedbackEmail, so the user always reaches the
     * chooser.
     */
    private fun sendEmail(emailAddress: String): Unit = with(requireContext()) {
        Toast.makeText(this, "Building E-mail...", Toast.LENGTH_SHORT).show()
        val logsDirectory = getExternalFilesDir("logs")
        // getExternalFilesDir returns null when shared storage is unavailable. In that case the
        // e-mail is built without an attachment.
        if (logsDirectory == null) {
            Toast.makeText(this, "Unable to get log files", Toast.LENGTH_LONG).show()
            sendFeedbackEmail(emailAddress)
        } else {
            // defer runs writeDebugLogs only on subscription, on an I/O thread. The result is
            // delivered on the main thread, where sendFeedbackEmail can use the activity.
            feedbackSubscription = Observable.defer {
                try {
                    Observable.just(writeDebugLogs(logsDirectory))
                } catch (e: IOException) {
                    // An empty stream makes toSingle signal an error. A failed write therefore
                    // still reaches onError, and the e-mail goes out without an attachment.
                    Observable.empty<File>()
                }
            }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .toSingle()
                .subscribe(object : SingleSubscriber<File>() {
                    override fun onSuccess(value: File) {
                        sendFeedbackEmail(emailAddress, value)
                    }

                    override fun onError(error: Throwable) {
                        Timber.e(error, "Failed to get log files")
                        sendFeedbackEmail(emailAddress, null)
                    }
                })
        }
    }

    @Throws(IOException::class)
    private fun writeDebugLogs(dir: File): File {
        val pids = try {
            readOutput(ProcessBuilder("ps").start())
        } catch (e: IOException) {
            "Failed to get pids.\n " + e + " \n " + Throwables.getStackTraceAsString(e)
        }
        val activityLogs = try {
            // ProcessBuilder does not parse a command line, so the command is split into separate
            // arguments. The -d flag makes logcat dump its buffers and exit instead of following
            // them.
            readOutput(ProcessBuilder("logcat -d -v threadtime -b all".split(" ")).start())
        } catch (e: IOException) {
            "Failed to get logs.\n " + e + " \n " + Throwables.getStackTraceAsString(e)
        }

        // createTempFile adds a unique part between the prefix and suffix, so earlier feedback
        // files are never overwritten.
        return File.createTempFile("Feedback", ".txt", dir).also { f ->
            f.sink().buffer().apply {
                writeString("-----------------------------] PIDS [----------------------\n", Charset.defaultCharset())
                writeString(pids, Charset.defaultCharset())
                writeString("\n\n\n", Charset.defaultCharset())
                writeString("-----------------------------] LOGS [----------------------\n", Charset.defaultCharset())
                writeString(activityLogs, Charset.defaultCharset())
                writeString("\n", Charset.defaultCharset())
                close()
            }
        }
    }

    /** Reads all of [process]'s output, then closes the stream and ends the process. */
    @Throws(IOException::class)
    private fun readOutput(process: Process): String =
        try {
            // readString reads to the end of the stream, so this call returns only after the
            // process closes its output.
            process.inputStream.source().buffer().use { it.readString(Charset.defaultCharset()) }
        } finally {
            process.destroy()
        }

    /**
     * A null or empty address does nothing, with no message to the user.
     */
    private fun loadUrl(url: String?) {
        if (!url.isNullOrEmpty()) {
            startActivity(Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(url)
            })
        }
    }

    /**
     * Builds an e-mail with separator lines, a placeholder line and the debug text blob. It then
     * opens a chooser, attaching logfile only when it is non-null and readable.
     */
    private fun sendFeedbackEmail(emailAddress: String, logfile: File? = null) {

        val textToAdd = StringBuilder()
        textToAdd.append("\n\n").append(getString(R.string.email_separator)).append(" \n")
        textToAdd.append(getString(R.string.email_replace_line)).append(" \n")
        textToAdd.append(getString(R.string.email_separator)).append(" \n\n\n")
        textToAdd.append(DebugUtils.getDebugTextBlob(activity).toString())

        val fileIntentBuilder = ShareCompat.IntentBuilder.from(activity)
            .addEmailTo(emailAddress)
            .setType("message/rfc822")
            .setSubject(getString(R.string.email_support_title, "Example Station", "v${BuildConfig.VERSION_NAME}"))
            .setText(textToAdd.toString())

        if (logfile != null && logfile.canRead()) {
            // The attachment is passed as a FileProvider content URI, so the receiving app can
            // read a file from this app's private external directory.
            fileIntentBuilder.addStream(
                FileProvider.getUriForFile(requireContext(), "com.maxmediava.id3584.fileprovider", logfile)
            )
        }

        fileIntentBuilder.startChooser()
    }

    /**
     * Opens the CCPA policy page with the given address, which may be null. Nothing opens if the
     * fragment has no activity.
     */
    private fun launchCcpaActivity(url: String?) {
        activity?.also { a ->
            startActivity(CcpaActivity.newIntent(a, CcpaActivity.CcpaPage.POLICY, true, url))
        }
    }

    companion object {
        @JvmField
        val TAG: String = SettingsFragment::class.java.simpleName
        /**
         * The tap count that unlocks debug mode. Both appVersionHit and setDebugMode use it to
         * seed and compare the counter.
         */
        const val CLICKS_TO_ENABLE_DEBUG = 10
        const val DEFAULT_PRIVACY_TITLE = "Privacy Policy"

        @JvmStatic
        fun newInstance(): SettingsFragment {
            // The arguments are an empty Bundle, so code reading arguments later finds a Bundle
            // rather than null.
            return SettingsFragment().also { f ->
                f.arguments = Bundle()
            }
        }
    }

    /**
     * Must be implemented by any activity hosting this fragment; onActivityCreated enforces this.
     * Only settingsPresenter is read by this fragment.
     */
    interface Callbacks {
        val settingsPresenter: SettingsPresenter
        fun openNotificationSettings()
    }
}
