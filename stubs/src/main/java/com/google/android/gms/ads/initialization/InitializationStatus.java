// Stand-in for the Google Mobile Ads SDK's InitializationStatus (not the real library): the app
// reads nothing from it.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
