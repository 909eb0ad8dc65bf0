/*
 * Stand-in for the MoPub ad service's full-screen interstitial (an ad service is not rebuilt
 * here). load() makes it ready at once and tells the listener, or fails when there is no
 * network; show() shows a plain placeholder dialog in place of a real ad; destroy() lets it go.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class MoPubInterstitial {

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private final Activity activity;
    private final String adUnitId;
    private InterstitialAdListener listener;
    private boolean ready;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        this.activity = activity;
        this.adUnitId = adUnitId;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        NetworkInfo network = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        ready = network != null && network.isConnected();
        if (listener == null) return;
        if (ready) listener.onInterstitialLoaded(this);
        else listener.onInterstitialFailed(this, MoPubErrorCode.NO_CONNECTION);
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Shows the dialog even when isReady() is false and returns nothing, while MoPub's show()
     * returns a boolean and shows only a loaded ad; closing it never calls
     * onInterstitialDismissed, which MoPub calls on close.
     */
    public void show() {
        new AlertDialog.Builder(activity)
                .setTitle("Advertisement")
                .setMessage("Interstitial ad (" + adUnitId + ")")
                .setPositiveButton("Close", null)
                .show();
        if (listener != null) listener.onInterstitialShown(this);
    }

    public void destroy() {
        listener = null;
        ready = false;
    }
}
