// A stand-in for the Google Mobile Ads SDK's FullScreenContentCallback, which is not served here.
// Written in Java, as the app overrides onAdFailedToShowFullScreenContent with both AdError and AdError?.
package com.google.android.gms.ads;

/**
 * Lacks the SDK's onAdClicked and onAdImpression callbacks.
 */
public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {}

    public void onAdFailedToShowFullScreenContent(AdError adError) {}

    public void onAdShowedFullScreenContent() {}
}
