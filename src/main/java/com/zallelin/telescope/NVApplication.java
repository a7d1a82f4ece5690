package com.zallelin.telescope;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Keeps the application context, counts the resumed activities for the ad rules and sets up
 * Universal Image Loader, which throws when it is used uninitialised.
 */
public class NVApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * The local broadcast that asks MainActivity to show an interstitial.
     */
    public static String SHOW_AD = "com.zallelin.telescope.SHOW_AD";

    private static Context context;
    private static int visibleActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        visibleActivities = 0;
        registerActivityLifecycleCallbacks(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public static Context getContext() {
        return context;
    }

    public static boolean isAnyActivityVisible() {
        return visibleActivities > 0;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        visibleActivities++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        visibleActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
