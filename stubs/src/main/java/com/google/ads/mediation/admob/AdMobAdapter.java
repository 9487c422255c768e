// Stand-in for the Google Mobile Ads SDK's AdMobAdapter (not the real library): only names the
// adapter whose extras (such as "npa") an AdRequest carries.
package com.google.ads.mediation.admob;

import com.google.android.gms.ads.mediation.MediationExtrasReceiver;

public final class AdMobAdapter implements MediationExtrasReceiver {
}
