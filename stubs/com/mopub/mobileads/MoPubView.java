/*
 * Stand-in for the MoPub ad service's banner view (an ad service is not rebuilt here).
 * loadAd() shows a plain placeholder banner in place of a real ad; destroy() takes it down.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class MoPubView extends TextView {

    private String adUnitId;

    public MoPubView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd() {
        setText("Ad banner (" + adUnitId + ")");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.DKGRAY);
        setVisibility(VISIBLE);
    }

    /**
     * Only clears the text and leaves the view visible, while MoPub's destroy releases the loaded
     * ad.
     */
    public void destroy() {
        setText("");
    }
}
