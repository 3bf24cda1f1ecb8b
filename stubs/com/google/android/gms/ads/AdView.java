// Stand-in for Google's ads library, which no registry here serves: a plain view where the ad
// would show. It fetches and shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does nothing, unlike Google's loadAd, which requests an ad.
     */
    public void loadAd(AdRequest request) {
    }

    public void destroy() {
    }
}
