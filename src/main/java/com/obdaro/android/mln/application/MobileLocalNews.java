package com.obdaro.android.mln.application;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.mediation.AdModule;
import com.obdaro.android.mln.push.PushModule;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.network.NetworkService;
import com.newscycle.android.mln.views.utils.AppThemeTinter;

public class MobileLocalNews extends Application {
  public static final String SHARED_PREFS_NAME = "mln_prefs";
  public static final String DEFAULT_APP_ID = "3584";
  private static final String KEY_APP_ID = "app_id";

  private static MobileLocalNews instance;
  private static AppThemeTinter appThemeTinter;
  private static NetworkService networkService;
  private static SettingRetriever settingRetriever;
  private static ContentRetriever contentRetriever;
  private static AdModule adModule;
  private static PushModule pushModule;

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
    SharedPreferences prefs = getSharedPreferences(this);
    String colorOverride = Persistence.getDebugColorOverride(prefs);
    appThemeTinter = new AppThemeTinter(
        colorOverride != null ? Color.parseColor(colorOverride) : ContextCompat.getColor(this, R.color.app_color),
        Persistence.getDebugTintOverride(prefs));
    settingRetriever = new SettingRetriever();
    contentRetriever = new ContentRetriever();
    adModule = new AdModule();
    networkService = new NetworkService(getString(R.string.mln_api_base_url));
    pushModule = new PushModule(settingRetriever, prefs, getString(R.string.ns_news_alerts));
    final MLNSession session = MLNSession.getInstance(this);
    registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
      @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        session.onActivityCreated(activity);
      }
      @Override public void onActivityStarted(Activity activity) { }
      @Override public void onActivityResumed(Activity activity) { }
      @Override public void onActivityPaused(Activity activity) { }
      @Override public void onActivityStopped(Activity activity) { }
      @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
      @Override public void onActivityDestroyed(Activity activity) {
        session.onActivityDestroyed(activity);
      }
    });
  }

  public static MobileLocalNews getInstance(Context context) {
    return (MobileLocalNews) context.getApplicationContext();
  }

  public static SharedPreferences getSharedPreferences(Context context) {
    return context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
  }

  public static AppThemeTinter getAppThemeTinter() {
    return appThemeTinter;
  }

  public void setAppThemeTint(AppThemeTinter tinter) {
    appThemeTinter = tinter;
  }

  public String getAppId() {
    return getSharedPreferences(this).getString(KEY_APP_ID, DEFAULT_APP_ID);
  }

  public void setAppId(String appId) {
    getSharedPreferences(this).edit().putString(KEY_APP_ID, appId).apply();
  }

  /** The last known location of any provider, or null without the permission or a fix. */
  public static Location getDetectedLocation() {
    if (ContextCompat.checkSelfPermission(instance, Manifest.permission.ACCESS_COARSE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) {
      return null;
    }
    LocationManager manager = (LocationManager) instance.getSystemService(Context.LOCATION_SERVICE);
    Location best = null;
    for (String provider : manager.getProviders(true)) {
      Location location = manager.getLastKnownLocation(provider);
      if (location != null && (best == null || location.getTime() > best.getTime())) {
        best = location;
      }
    }
    return best;
  }

  public static NetworkService getNetworkService() {
    return networkService;
  }

  public static SettingRetriever getSettingRetriever() {
    return settingRetriever;
  }

  public static ContentRetriever getContentRetriever() {
    return contentRetriever;
  }

  public static PushModule getPushModule() {
    return pushModule;
  }

  public static AdModule getAdModule() {
    return adModule;
  }
}
