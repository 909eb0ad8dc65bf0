/*
 * Shows a full-screen interstitial ad when the app comes back to the foreground after more than 30
 * seconds away. onTrimMemory marks the app as backgrounded and records the time. onActivityStopped
 * loads a fresh interstitial when AppUtils.dataValid is false and no load is pending.
 * onActivityResumed then shows it, or waits for it to load. The static flags are shared by every
 * instance and by the nested listener, and only onTrimMemory sets inBackground.
 */
package com.study.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.study.AppUtils;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ForegroundInterstitialCallbacks
		implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

	private static final String TAG = ForegroundInterstitialCallbacks.class
			.getSimpleName();

	@Override
	public void onActivityCreated(Activity activity, Bundle bundle) {

	}

	@Override
	public void onActivityDestroyed(Activity activity) {

	}

	/**
	 * Clock time of the last background entry, read by onActivityResumed to measure the gap.
	 */
	private static long backgroundTimeMillis;

	@Override
	public void onActivityPaused(Activity activity) {

	}

	private static boolean inBackground = false;
	/**
	 * True when no interstitial load is pending, so the next stop may start a new one.
	 */
	private static boolean canShowAd = true;

	private MoPubInterstitial interstitial;

	@Override
	public void onActivityResumed(Activity activity) {
		// With a background entry at 100000 ms, a resume at 125000 fails the 130000 < now test and
		// shows nothing, while a resume at 131000 shows the ad. inBackground is cleared either
		// way, so a short trip also ends the background period.
		if (inBackground) {
			Log.d(TAG, "app went to foreground");
			// app entered foreground
			inBackground = false;
			// only show an ad if the app stayed in the background for more than 30 seconds
			if (interstitial != null
					&& (backgroundTimeMillis + (30 * 1000) < System
							.currentTimeMillis())) {
				if (interstitial.isReady()) {
					interstitial.show();
					canShowAd = true;
				} else {
					// The new listener shows the ad once loading finishes, and it still resets
					// canShowAd if loading fails.
					interstitial
							.setInterstitialAdListener(new ReloadOnFailure() {
								@Override
								public void onInterstitialLoaded(MoPubInterstitial moPubInterstitial) {
									interstitial.show();
									canShowAd = true;
								}
							});
				}
			}
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
	}

	@Override
	public void onActivityStarted(Activity activity) {

	}

	@Override
	public void onActivityStopped(Activity activity) {
		// canShowAd stays false from a load until that ad is shown or fails to load, so later
		// stops keep the pending interstitial instead of creating another.
		if (!AppUtils.dataValid && canShowAd) {
			if (interstitial != null) {
				// The previous interstitial is released before the field is replaced.
				interstitial.destroy();
			}
			if (AppUtils.isTablet(activity)) {
				interstitial = new MoPubInterstitial(activity,
						"YOUR_TABLET_AD_UNIT_ID");
			} else {
				interstitial = new MoPubInterstitial(activity,
						"YOUR_PHONE_AD_UNIT_ID");
			}
			interstitial.setInterstitialAdListener(new ReloadOnFailure());
			canShowAd = false;
			// canShowAd is cleared before load, so a failure callback that runs during load is not
			// overwritten.
			interstitial.load();
		}
	}

	/**
	 * Lets the next stop load another interstitial when this one fails to load; the other events
	 * need nothing.
	 */
	private static class ReloadOnFailure implements MoPubInterstitial.InterstitialAdListener {
		@Override
		public void onInterstitialLoaded(MoPubInterstitial moPubInterstitial) {
		}

		@Override
		public void onInterstitialFailed(MoPubInterstitial moPubInterstitial,
				MoPubErrorCode moPubErrorCode) {
			canShowAd = true;
		}

		@Override
		public void onInterstitialDismissed(MoPubInterstitial moPubInterstitial) {
		}

		@Override
		public void onInterstitialShown(MoPubInterstitial moPubInterstitial) {
		}

		@Override
		public void onInterstitialClicked(MoPubInterstitial moPubInterstitial) {
		}
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {

	}

	@Override
	public void onLowMemory() {
	}

	@Override
	public void onTrimMemory(int level) {
		// app entered background
		if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
			Log.d(TAG, "app went to background");
			inBackground = true;
			backgroundTimeMillis = System.currentTimeMillis();
		}

	}

}
