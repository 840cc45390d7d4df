// Stands in for Google Mobile Ads' AdMobExtras (Play services ads): holds the extras bundle, unused.
package com.google.android.gms.ads.mediation.admob;

import android.os.Bundle;

public class AdMobExtras {

    public AdMobExtras(Bundle extras) {
    }
}
