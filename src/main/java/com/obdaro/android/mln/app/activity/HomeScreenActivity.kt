/*
 * Home screen activity that pins a tinted toolbar with a logo, hosts a headless notification-menu
 * fragment, fades the home fragment in on first creation, and requests front-page ads. Menu items
 * open settings or run test-mode actions. Several of those actions store a preference, then start
 * AppLoadingActivity (or this activity again) and finish, so the new state takes effect on a fresh
 * screen. The presenter is cached against the session id and rebuilt when the session changes. The
 * colour picker is shared between the menu handler, its callback and onPause, which dismisses it.
 */
package com.obdaro.android.mln.app.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.mln.BuildConfig
import com.obdaro.android.mln.R
import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.obdaro.android.mln.app.fragment.AlertIconOptionsFragment
import com.obdaro.android.mln.app.fragment.AppSelectionFragment
import com.obdaro.android.mln.app.fragment.HomeScreenFragment
import com.obdaro.android.mln.app.interactor.AppListLoginInteractor
import com.obdaro.android.mln.app.interactor.PushNotificationInteractor
import com.obdaro.android.mln.app.presenter.HomeScreenPresenter
import com.obdaro.android.mln.application.InteractionWatchingActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.mln.application.UserPopups
import com.obdaro.android.mln.application.loading.AppLoadingActivity
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.tools.ColorPicker
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.uri.MlnJumpUri
import com.obdaro.mlndata.content.util.RxDataUtils
import com.google.android.material.appbar.AppBarLayout
import com.google.common.base.Optional
import com.google.common.base.Preconditions
import com.google.common.base.Strings
import com.newscycle.android.mln.views.utils.AppThemeTinter
import com.squareup.picasso.Picasso

import rx.Observable

import timber.log.Timber

/**
 * Serves as host for the home screen fragment and the app selection fragment, and listens for
 * colour choices. The view fields are nullable because onCreate can return before assigning them;
 * later `!!` uses assume onCreate ran to the end.
 */
class HomeScreenActivity : InteractionWatchingActivity(), HomeScreenFragment.HomeScreenHost,
    AppSelectionFragment.Host,
    ColorPicker.OnColorSelected {
    private var navIcon: ImageView? = null
    private var colorPicker: ColorPicker? = null
    private var toolbar: Toolbar? = null
    /**
     * Cached presenter, valid only for the session id held in sessionId; getPresenter replaces
     * both together.
     */
    private var activePresenter: HomeScreenPresenter? = null
    private var appTinter: AppThemeTinter? = null
    private var sessionId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On this early return every field stays null and no content view is set.
        if (isExpiring || isFinishing) {
            Timber.d("onCreate: Skipping home screen creation because app is going away")
            return
        }
        appTinter = MobileLocalNews.getAppThemeTinter()
        setContentView(R.layout.activity_homescreen)
        toolbar = findViewById(R.id.toolbar)
        navIcon = findViewById(R.id.nav_icon_view)
        navIcon!!.setContentDescription("Example Station logo")
        //keep the toolbar fixed instead of scrolling it away
        val params = findViewById<FrameLayout>(R.id.toolbar_frame)
            .layoutParams as AppBarLayout.LayoutParams
        // Clearing all scroll flags stops the app bar from scrolling the toolbar away; the params
        // are reassigned so the change is applied.
        params.scrollFlags = 0
        findViewById<FrameLayout>(R.id.toolbar_frame).layoutParams = params
        navIcon!!.visibility = View.VISIBLE
        configureSupportActionBar()
        configureNotificationMenu()
        // onSaveInstanceState always stores SS_HOMESCREEN_LOADED, so a recreated activity skips
        // the fade. On a first launch the container is invisible for 500 ms, then fades to opaque
        // over the next 500 ms, about one second in all.
        if (savedInstanceState == null || !savedInstanceState.containsKey(SS_HOMESCREEN_LOADED)) {
            val homeScreenFragmentContainer = findViewById<View>(R.id.homescreen_fragment)
            homeScreenFragmentContainer.alpha = 0F
            homeScreenFragmentContainer.animate()
                .setStartDelay(500)
                .alpha(1F)
                .setDuration(500)
                .setInterpolator(DecelerateInterpolator())
                .start()
        }
        UserPopups.launchUserPopups(this)
        configureAdRequest(
            ContextId.FRONT_PAGE, AdTargeting.frontpage(
                MobileLocalNews.getDetectedLocation()
            )
        )
    }

    /**
     * Runs on every resume, so a front-page view event is recorded each time the screen returns.
     * Elapsed times below zero are not logged. Subscriptions are refreshed only once a presenter
     * has been built.
     */
    override fun onResume() {
        super.onResume()
        if (isExpiring) {
            return
        }
        val timeValue = AppLoadingActivity.getElapsedMs()
        if (timeValue > -1) {
            Timber.d("HomePage visible in %s ms", timeValue)
        }
        val mlnSession = MLNSession.getExistingInstance(this)
        mlnSession.recordEvent(mlnSession.eventFactory.createFrontPageViewEvent())
        activePresenter?.refreshSubscriptions(this)
    }

    override fun onPause() {
        super.onPause()
        // Dismissed and cleared so that no picker dialog outlives the paused screen.
        if (colorPicker != null) {
            colorPicker!!.dismiss()
            colorPicker = null
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(SS_HOMESCREEN_LOADED, true)
    }

    //setup top level menuItems
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val settingsIcon = ContextCompat.getDrawable(this, R.drawable.icon_menu_settings)
        if (settingsIcon != null) {
            val tinter = MobileLocalNews.getAppThemeTinter()
            settingsIcon.colorFilter = tinter.invertibleColorFilter()
        }
        // The settings item is always shown as an action. The debug menu is inflated only in test
        // mode, and only then are its checkboxes synced.
        val settingsItem = menu.add(0, R.id.menu_setting_id, 1, "Settings")
        settingsItem.icon = settingsIcon
        settingsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        if (BuildConfig.TEST_MODE) {
            val inflater = MenuInflater(this)
            inflater.inflate(R.menu.home_activity_debug_menu, menu)
            updateMenuValues(menu)
        }
        if (!BuildConfig.TEST_MODE) {
            menu.removeItem(R.id.invert_tint_color)
        }
        return true
    }

    /**
     * Checks the items against stored state: the hidden-content preference and the tinter's
     * inversion. findItem finds these items only after the debug menu is inflated, which is why
     * this is called only in test mode.
     */
    private fun updateMenuValues(menu: Menu) {
        val preferences = MobileLocalNews.getSharedPreferences(this)
        val hiddenContentToggle = menu.findItem(R.id.toggle_hidden_content)
        hiddenContentToggle.isChecked = Persistence.shouldShowHiddenContent(preferences)
        val invertTintCheckbox = menu.findItem(R.id.invert_tint_color)
        invertTintCheckbox.isChecked = appTinter!!.isInverted
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.developer_settings -> onLaunchDeveloperSettings()
            R.id.menu_setting_id -> onSettingsMenuSelected()
            R.id.set_app_id -> onSetAppIdSelected()
            R.id.reload_app -> onAppReloadSelected()
            R.id.toggle_hidden_content -> onToggleHiddenContentSelected(item)
            // Any open picker is dismissed before a new one replaces it, so only one dialog is
            // referenced. The new picker starts from the current tint.
            R.id.set_tint_color -> {
                val currentColor = appTinter!!.color
                if (colorPicker != null) {
                    colorPicker!!.dismiss()
                }
                colorPicker = ColorPicker(this)
                    .setListener(this)
                    .setColor(currentColor)
                colorPicker!!.show()
                true
            }
            R.id.invert_tint_color -> {
                // The checkbox is not toggled here; setTintColor restarts the activity, and the
                // rebuilt menu reads isInverted back from the tinter.
                val newState = !item.isChecked
                setTintColor(appTinter!!.color, newState)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Restarts through the loading screen, passing along this activity's intent, and finishes this
     * instance.
     */
    private fun onAppReloadSelected(): Boolean {
        startActivity(AppLoadingActivity.newIntent(this, intent))
        finish()
        Toast.makeText(this, getString(R.string.reloading_app), Toast.LENGTH_SHORT).show()
        return true
    }

    private fun onSettingsMenuSelected(): Boolean {
        startActivity(SettingsActivity.getLaunchIntent(this))
        return true
    }

    /**
     * Flips the stored flag, then reloads the whole app through AppLoadingActivity so content is
     * fetched again under the new setting.
     */
    private fun onToggleHiddenContentSelected(item: MenuItem): Boolean {
        val preferences = MobileLocalNews.getSharedPreferences(this)
        val currentValue = Persistence.shouldShowHiddenContent(preferences)
        Persistence.setShowHiddenContent(preferences, !currentValue)
        item.isChecked = !currentValue
        startActivity(AppLoadingActivity.newIntent(this, intent))
        finish()
        Toast.makeText(this, getString(R.string.reloading_app), Toast.LENGTH_SHORT).show()
        return true
    }

    private fun onSetAppIdSelected(): Boolean {
        val prefs = MobileLocalNews.getSharedPreferences(this)
        val testerId = TesterLoginActivity.getCachedUser(prefs).orNull()
        val password = TesterLoginActivity.getCachedPassword(prefs).orNull()
        // The fragment sits over root_view, and its back stack entry is named with the same tag;
        // removeSearch pops that entry by name.
        supportFragmentManager.beginTransaction()
            .add(
                R.id.root_view,
                AppSelectionFragment.newFragment(true, testerId, password),
                FRAGMENT_TAG_APP_SELECTION
            )
            .addToBackStack(FRAGMENT_TAG_APP_SELECTION)
            .commit()
        return true
    }

    private fun onLaunchDeveloperSettings(): Boolean {
        startActivity(
            SettingsActivity.settingsIntent(
                this,
                SettingsActivity.SettingType.TEST_APP
            )
        )
        return true
    }

    override fun getLoginInteractor(): AppListLoginInteractor {
        // A new interactor is built on each call.
        return AppListLoginInteractor.Impl(MobileLocalNews.getNetworkService())
    }

    override fun removeSearch() {
        val fm = supportFragmentManager
        val fragment = fm.findFragmentByTag(FRAGMENT_TAG_APP_SELECTION)
        // Nothing happens when the selection fragment is not present.
        if (null != fragment) {
            // Popping the entry added with this fragment removes the fragment and its back stack
            // entry together, so the next Back press is not spent on a stale entry.
            fm.popBackStack(FRAGMENT_TAG_APP_SELECTION, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

    override fun onAppSelected(appId: String) {
        // The new app id is stored before the reload, so loading starts with the chosen app.
        MobileLocalNews.getInstance(this).setAppId(appId)
        startActivity(AppLoadingActivity.newIntent(this, intent))
        finish()
    }

    override fun onBackPressed() {
        val fm = supportFragmentManager
        Preconditions.checkNotNull(fm, "Unable to get fragment manager")
        // Pops any fragment entry first, such as the app selection fragment. The default Back
        // behaviour runs only when the back stack is empty.
        if (!fm.popBackStackImmediate()) {
            super.onBackPressed()
        }
    }

    override fun getPresenter(): HomeScreenPresenter {
        val session = MLNSession.getExistingInstance(this)
        val newSessionId = session.sessionId
        // The presenter is rebuilt on first use or whenever the session id differs from the cached
        // one. For example, a new session id "B" replacing "A" yields a new presenter; a second
        // call in session "B" returns the cached one.
        if (activePresenter == null || newSessionId != sessionId) {
            sessionId = newSessionId
            val settingRetriever = MobileLocalNews.getSettingRetriever()
            val prefs = MobileLocalNews.getSharedPreferences(this)
            // A missing HIDE_WEATHER_WIDGET setting counts as false, so the banner is shown. A
            // non-null debug override from preferences takes precedence over the setting.
            val showWeatherBanner = !settingRetriever.getSettingForKey(
                "HIDE_WEATHER_WIDGET",
                RxDataUtils.STRING_AS_BOOLEAN
            ).or(false)
            val overrideWeatherContent =
                Persistence.getDebugWeatherBannerOverride(prefs) ?: showWeatherBanner
            val frontPageStyle = settingRetriever.getSettingForKey("FRONT_PAGE_STYLE")
                .orNull()
            val pushModule = MobileLocalNews.getPushModule()
            // Apps without push support get an empty observable, so the interactor receives no
            // notifications.
            val pushObservable: Observable<*> = if (pushModule.doesAppSupportPush()) {
                pushModule.notificationObservable
            } else {
                Observable.empty<Any>()
            }
            val useStretchableItems = resources.getBoolean(R.bool.frontpage_article_list_use_wide_layout)
            activePresenter = HomeScreenPresenter(
                MobileLocalNews.getContentRetriever().categories,
                PushNotificationInteractor.Impl(pushObservable),
                Optional.fromNullable(MobileLocalNews.getAdModule().frontPageNativeAd),
                overrideWeatherContent,
                frontPageStyle,
                useStretchableItems,
                this
            )
        }
        return activePresenter!!
    }

    override fun onColorSelected(color: Int) {
        // Keeps the current inversion and changes only the colour; setTintColor restarts the
        // activity.
        setTintColor(color, appTinter!!.isInverted)
        if (colorPicker != null) {
            colorPicker!!.dismiss()
        }
    }

    override fun findAdContainerView(): CoordinatorLayout {
        return findViewById(R.id.coordinator_layout)
    }

    /**
     * Needs toolbar, navIcon and appTinter, all set in onCreate. The title is hidden so that the
     * logo view stands in for it.
     */
    private fun configureSupportActionBar() {
        setSupportActionBar(toolbar)
        checkNotNull(supportActionBar).setDisplayShowTitleEnabled(false)
        navIcon!!.visibility = View.VISIBLE
        appTinter!!.tintActivity(this, toolbar)
        var logoImageUrl: String? = null
        // A remote logo URL is read only in test mode. A null or empty value falls back to the
        // bundled drawable.
        if (BuildConfig.TEST_MODE) {
            logoImageUrl =
                MobileLocalNews.getSettingRetriever().getSettingForKey("TABLET_LOGO").orNull()
        }
        if (Strings.isNullOrEmpty(logoImageUrl)) {
            navIcon!!.setImageResource(R.drawable.tablet_logo)
        } else {
            Picasso.get().load(logoImageUrl).into(navIcon)
        }
    }

    /**
     * Removes any existing fragment with this tag and adds a fresh one in the same transaction, so
     * a recreated activity ends up with at most one. When push is unsupported, the fragment is
     * only removed. It is added without a container, so it has no view.
     */
    private fun configureNotificationMenu() {
        val fragmentManager = supportFragmentManager
        var fragment: Fragment? = fragmentManager.findFragmentByTag(FRAGMENT_TAG_NOTIFICATION_MENU)
        val fragmentTransaction = fragmentManager.beginTransaction()
        if (null != fragment) {
            fragmentTransaction.remove(fragment)
        }
        if (MobileLocalNews.getPushModule().doesAppSupportPush()) {
            fragment = AlertIconOptionsFragment.newInstance(MlnJumpUri(SubcategoryType.PUSH))
            fragmentTransaction.add(fragment, FRAGMENT_TAG_NOTIFICATION_MENU)
        }
        fragmentTransaction
            .setTransition(FragmentTransaction.TRANSIT_NONE)
            .commit()
    }

    /**
     * Stores the inversion and the colour as test-mode overrides, then installs a new tinter. The
     * mask drops the alpha byte: for example, 0xFF3366CC is stored as "#3366CC". Starting this
     * activity's own intent and finishing redraws the screen with the new tint.
     */
    private fun setTintColor(color: Int, isInverted: Boolean) {
        val instance = MobileLocalNews.getInstance(this)
        val prefs = MobileLocalNews.getSharedPreferences(this)
        Persistence.setDebugTintOverride(prefs, isInverted)
        Persistence.setDebugColorOverride(prefs, String.format("#%06X", 0xFFFFFF and color))
        instance.setAppThemeTint(AppThemeTinter(color, isInverted))
        startActivity(intent)
        finish()
    }

    override fun getAudioFrameId(): Int {
        // The id of the layout frame that holds the audio dash.
        return R.id.audio_dash_frame
    }

    /**
     * Fragment tags and the saved-state key are prefixed with the class's simple name, so they are
     * distinct from other classes' keys.
     */
    companion object {
        val TAG = HomeScreenActivity::class.java.simpleName
        private val FRAGMENT_TAG_APP_SELECTION = "$TAG.FRAGMENT_TAG_APP_SELECTION"
        private val FRAGMENT_TAG_NOTIFICATION_MENU = "$TAG.FRAGMENT_TAG_NOTIFICATION_MENU"
        private val SS_HOMESCREEN_LOADED = "$TAG.SS_HOMESCREEN_LOADED"
        fun newIntent(context: Context): Intent {
            return Intent(context, HomeScreenActivity::class.java)
        }
    }
}
