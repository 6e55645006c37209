// Stand-in for the Wazz ad SDK, which is not rebuilt here: an ad is only counted as shown.
package org.wazzapps.sdk;

import android.content.Context;

public class WazzAdvertising {

    public int shownAds = 0;
    private boolean ready = false;

    public WazzAdvertising(Context context) {
    }

    // An ad is made ready only when it may be shown.
    public void loadAd(boolean show) {
        ready = show;
    }

    public boolean isAdReady() {
        return ready;
    }

    // A shown ad is used up.
    public void showAd() {
        shownAds++;
        ready = false;
    }
}
