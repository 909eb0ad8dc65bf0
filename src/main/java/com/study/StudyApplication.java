/*
 * Creates a single callbacks object in onCreate and registers that same instance for both activity
 * lifecycle events and component callbacks such as memory trims, so one object receives both kinds
 * of event.
 */
package com.study;

import android.app.Application;

import com.study.activity.ForegroundInterstitialCallbacks;

/**
 * Registers one ForegroundInterstitialCallbacks for the whole app: activity stops load an
 * interstitial, and the UI-hidden trim marks when the app went to the background.
 */
public class StudyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ForegroundInterstitialCallbacks callbacks = new ForegroundInterstitialCallbacks();
        registerActivityLifecycleCallbacks(callbacks);
        registerComponentCallbacks(callbacks);
    }
}
