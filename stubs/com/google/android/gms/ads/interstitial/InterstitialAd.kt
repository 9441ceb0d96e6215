// Stand-in for the Google Mobile Ads SDK's interstitial ad (see ../Ads.kt).
package com.google.android.gms.ads.interstitial

import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd

abstract class InterstitialAdLoadCallback : AdLoadCallback<InterstitialAd>()

class InterstitialAd private constructor() : FullScreenAd() {
    companion object {
        /**
         * Context and request are unused, unlike the real SDK.
         */
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) =
            FullScreenAd.load(adUnitId, callback) { InterstitialAd() }
    }
}
