// Stand-in for the Google Mobile Ads SDK, which no registry here serves. It fetches no ads: a load answers
// later on the main thread, and succeeds only for a unit id of the form ca-app-pub-<digits>/<digits>.
package com.google.android.gms.ads

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeAd

internal object StandIn {
    private val unitId = Regex("ca-app-pub-\\d+/\\d+")

    fun post(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post(action)
    }

    fun load(adUnitId: String, onFailed: (LoadAdError) -> Unit, onLoaded: () -> Unit) = post {
        if (unitId.matches(adUnitId)) onLoaded() else onFailed(LoadAdError(1, "Invalid ad unit id: $adUnitId"))
    }
}

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
    open fun onAdClicked() {}
}

abstract class AdLoadCallback<AdT> {
    open fun onAdLoaded(ad: AdT) {}
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
}

abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdClicked() {}
}

/** An interstitial or app-open ad: it shows once, reporting showed then dismissed; a second show fails. */
abstract class FullScreenAd {
    var fullScreenContentCallback: FullScreenContentCallback? = null
    private var isShown = false

    fun show(activity: Activity) {
        val shownBefore = isShown
        isShown = true
        StandIn.post {
            if (shownBefore) {
                fullScreenContentCallback?.onAdFailedToShowFullScreenContent(AdError(3, "The ad has already been shown."))
            } else {
                fullScreenContentCallback?.onAdShowedFullScreenContent()
                fullScreenContentCallback?.onAdDismissedFullScreenContent()
            }
        }
    }

    protected companion object {
        fun <AdT> load(adUnitId: String, callback: AdLoadCallback<AdT>, ad: () -> AdT) =
            StandIn.load(adUnitId, callback::onAdFailedToLoad) { callback.onAdLoaded(ad()) }
    }
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        /**
         * The height is fixed at 50 here; the SDK works out the adaptive height from the device
         * and the width.
         */
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) = AdSize(width, 50)
    }
}

/** A banner: once loaded it shows a plain grey strip of the ad's size. */
class AdView(context: Context) : TextView(context) {
    /**
     * In this file AdView is a TextView, while the SDK's AdView is a ViewGroup that holds the ad.
     */
    var adSize: AdSize? = null
    var adUnitId: String = ""
    var adListener: AdListener? = null

    fun loadAd(request: AdRequest) = StandIn.load(adUnitId, { adListener?.onAdFailedToLoad(it) }) {
        text = "Ad"
        gravity = Gravity.CENTER
        setBackgroundColor(Color.LTGRAY)
        // A missing size throws only later, inside the posted success callback; the SDK checks the
        // size and unit id when loadAd is called.
        val size = adSize!!
        val density = resources.displayMetrics.density
        setWidth((size.width * density).toInt())
        setHeight((size.height * density).toInt())
        adListener?.onAdLoaded()
    }
}

interface MediaContent

class AdLoader private constructor(
    private val adUnitId: String,
    private val onNativeAdLoaded: NativeAd.OnNativeAdLoadedListener?,
    private val adListener: AdListener?
) {
    var isLoading = false
        private set

    fun loadAd(request: AdRequest) = loadAds(request, 1)

    /** Hands the ads over one by one; isLoading turns false as the last one is handed over. */
    fun loadAds(request: AdRequest, numberOfAds: Int) {
        isLoading = true
        StandIn.load(adUnitId, { isLoading = false; adListener?.onAdFailedToLoad(it) }) {
            for (i in 1..numberOfAds) {
                isLoading = i < numberOfAds
                onNativeAdLoaded?.onNativeAdLoaded(NativeAd("Test ad $i"))
            }
        }
    }

    class Builder(context: Context, private val adUnitId: String) {
        private var onNativeAdLoaded: NativeAd.OnNativeAdLoadedListener? = null
        private var adListener: AdListener? = null

        fun forNativeAd(listener: NativeAd.OnNativeAdLoadedListener) = apply { onNativeAdLoaded = listener }
        fun withAdListener(listener: AdListener) = apply { adListener = listener }
        fun build() = AdLoader(adUnitId, onNativeAdLoaded, adListener)
    }
}

class RequestConfiguration(val tagForUnderAgeOfConsent: Int, val maxAdContentRating: String) {
    fun toBuilder() = Builder(tagForUnderAgeOfConsent, maxAdContentRating)

    class Builder(private var tagForUnderAgeOfConsent: Int, private var maxAdContentRating: String) {
        fun setTagForUnderAgeOfConsent(tag: Int) = apply { tagForUnderAgeOfConsent = tag }
        fun setMaxAdContentRating(rating: String) = apply { maxAdContentRating = rating }
        fun build() = RequestConfiguration(tagForUnderAgeOfConsent, maxAdContentRating)
    }

    companion object {
        const val MAX_AD_CONTENT_RATING_G = "G"
        const val MAX_AD_CONTENT_RATING_PG = "PG"
        const val MAX_AD_CONTENT_RATING_T = "T"
        const val MAX_AD_CONTENT_RATING_MA = "MA"
    }
}

object MobileAds {
    private var configuration = RequestConfiguration(-1, "")

    /**
     * The listener gets no InitializationStatus here, unlike the SDK's
     * OnInitializationCompleteListener.
     */
    fun initialize(context: Context, listener: () -> Unit) = StandIn.post(listener)
    fun getRequestConfiguration() = configuration
    fun setRequestConfiguration(requestConfiguration: RequestConfiguration) {
        configuration = requestConfiguration
    }
}
