// Stand-in for Google's ads SDK (an ad service, not rebuilt here): the banner shows as a plain coloured bar.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFFFC107);
    }

    /**
     * Empty in this stub, unlike the SDK, whose loadAd fetches a banner and shows it.
     */
    public void loadAd(AdRequest request) {
    }
}
