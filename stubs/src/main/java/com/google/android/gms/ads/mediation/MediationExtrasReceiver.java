// Stand-in for the Google Mobile Ads SDK's MediationExtrasReceiver (not the real library): marks
// the adapter classes that AdRequest.Builder.addNetworkExtrasBundle takes.
package com.google.android.gms.ads.mediation;

public interface MediationExtrasReceiver {
}
