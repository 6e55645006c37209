// Stand-in for the app's helper of an outside ad service, which is not rebuilt here: an ad is
// only counted as shown.
package com.jallevan.perfectshoes;

import android.app.Activity;

public class GAdv {

    public int shownAds = 0;

    public GAdv(Activity activity) {
    }

    public void showAd() {
        shownAds++;
    }
}
