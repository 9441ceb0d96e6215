// Stand-in for the Google Mobile Ads SDK's native ad (see ../Ads.kt): an ad with a headline and no other assets.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.MediaContent

class NativeAd internal constructor(val headline: String?) {
    /**
     * Assets other than the headline are always null here, unlike the real SDK's loaded ads.
     */
    val body: String? = null
    val callToAction: String? = null
    val price: String? = null
    val store: String? = null
    val advertiser: String? = null
    val starRating: Double? = null
    val icon: Image? = null
    val mediaContent: MediaContent? = null

    abstract class Image {
        abstract val drawable: Drawable?
    }

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(nativeAd: NativeAd)
    }
}

class MediaView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    /**
     * Setting this shows nothing here, unlike the real MediaView.
     */
    var mediaContent: MediaContent? = null
}

class NativeAdView(context: Context) : FrameLayout(context) {
    var mediaView: MediaView? = null
    var headlineView: View? = null
    var bodyView: View? = null
    var callToActionView: View? = null
    var iconView: View? = null
    var priceView: View? = null
    var storeView: View? = null
    var starRatingView: View? = null
    var advertiserView: View? = null

    /** The real SDK tracks clicks and impressions from here; nothing is tracked on this machine. */
    fun setNativeAd(nativeAd: NativeAd) {}
}
