/*
 * Loads and shows Google Mobile Ads interstitial, native and banner ads for an activity and
 * reports each event to one optional listener, tagged with an AdType. An interstitial is held in a
 * field until shown. Its full-screen callback clears that field and reloads the same unit, so
 * another ad is ready for the next call. showInterstitialForAction shows the held ad only when a
 * counter from MyApplication is a multiple of a per-action rate read from integer resources.
 * Banners reserve their expected height while loading, and native ads are loaded singly or in
 * batches and bound into an inflated NativeAdView.
 */
package com.cyrafen.helpers.ads

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.cyrafen.MyApplication
import com.cyrafen.R
import kotlin.math.roundToInt

class AdsHelper {

    /**
     * Null means no interstitial is ready; isInterstitialLoaded and showInterstitialAd both test
     * only this field.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * Set by loadNativeAd; each successful load replaces the previous value, and only this class
     * can assign it.
     */
    var nativeAd: NativeAd? = null
        private set
    /**
     * Filled by loadNativeAds and cleared at the start of each such call, so it holds only the
     * latest batch.
     */
    val nativeAds: ArrayList<NativeAd> = ArrayList()
    private var listener: AdsHelperListener? = null
    /**
     * Rebuilt on every native load; because it is lateinit, reading it before the first
     * loadNativeAd or loadNativeAds call throws.
     */
    private lateinit var adLoader: AdLoader
    /**
     * Kept so the full-screen callback can reload the same unit after an interstitial is dismissed
     * or fails to show.
     */
    private var lastInterstitialId: String = ""
    /**
     * -1 marks a rate not yet read from resources; setInterstitialFireRate fills each of these
     * four fields once.
     */
    private var interstitialFireRateSave = -1
    private var interstitialFireRateShare = -1
    private var interstitialFireRateBack = -1
    private var startInterstitialSaveFireRate = -1

    /**
     * Passed with every listener call so one listener can tell the ad formats apart.
     */
    enum class AdType { APP_OPEN, INTERSTITIAL, VIDEO_REWARD, NATIVE, BANNER}

    enum class AdState { NONE, LOADED, FAILED_TO_LOAD, SHOWED, DISMISSED, FAILED_TO_SHOW }

    enum class InterstitialActionName {SAVE, SHARE, BACK}

    /**
     * Every method has an empty default body, so an implementer overrides only the events it cares
     * about.
     */
    interface AdsHelperListener {
        fun onAdLoaded(adType: AdType) {}
        fun onAdFailedToLoad(adType: AdType) {}
        fun onAdNotShowed(adType: AdType) {}
        fun onAdDismissed(adType: AdType) {}
        fun onAdShowed(adType: AdType) {}
        fun onAdFailedToShow(adType: AdType) {}
        fun onAdClicked(adType: AdType) {}
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    fun setListener(adsHelperListener: AdsHelperListener) {
        this.listener = adsHelperListener
    }

    fun loadInterstitial(activity: Activity, interstitialId: String) {
        // An empty or "0" id, or an ad already held, returns with no listener callback, unlike the
        // native and banner loaders, which report a failure.
        if(interstitialId.isEmpty()
            || interstitialId == "0"
            || isInterstitialLoaded()) return

        lastInterstitialId = interstitialId

        val adRequest = AdRequest.Builder().build()

        InterstitialAd.load(activity, interstitialId, adRequest, object : InterstitialAdLoadCallback(){
            override fun onAdLoaded(interAd: InterstitialAd) {
                super.onAdLoaded(interAd)
                interstitialAd = interAd
                // The callback is attached before the ad can be shown, so dismissal and show
                // failures reach the handlers from getAdCallback.
                interstitialAd!!.fullScreenContentCallback = getAdCallback(activity, AdType.INTERSTITIAL)
                listener?.onAdLoaded(AdType.INTERSTITIAL)
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                super.onAdFailedToLoad(loadAdError)
                listener?.onAdFailedToLoad(AdType.INTERSTITIAL)
            }
        })
    }

    /**
     * Returns whether show was called; whether the ad actually appeared is reported later through
     * the full-screen callback.
     */
    private fun showInterstitialAd(activity: Activity): Boolean {
       return if (interstitialAd != null) {
            interstitialAd!!.show(activity)
            true
        } else {
            false
        }
    }

    fun isInterstitialLoaded() = interstitialAd != null

    /**
     * The same callback type serves any AdType, but only INTERSTITIAL clears state and reloads;
     * every event is then forwarded to the listener. The activity is captured so the reload can
     * reuse it.
     */
    private fun getAdCallback(activity: Activity, adType: AdType): FullScreenContentCallback {
        return object: FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent()

                when (adType) {
                    AdType.INTERSTITIAL -> {
                        // Clearing first matters: loadInterstitial returns early while an ad is
                        // held, so without this step the reload would be skipped.
                        interstitialAd = null
                        loadInterstitial(activity, lastInterstitialId)
                    }
                    else -> {}
                }

                listener?.onAdDismissed(adType)
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                super.onAdFailedToShowFullScreenContent(adError)

                when (adType) {
                    AdType.INTERSTITIAL -> {
                        // A failed show is handled like a dismissal: the unusable ad is dropped
                        // and a fresh one is requested from the same unit.
                        interstitialAd = null
                        loadInterstitial(activity, lastInterstitialId)
                    }
                    else -> {}

                }

                listener?.onAdFailedToShow(adType)
            }

            override fun onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent()
                listener?.onAdShowed(adType)
            }

            override fun onAdClicked() {
                super.onAdClicked()
                listener?.onAdClicked(adType)
            }
        }
    }

    //******  NATIVE AD METHODS *******//

    fun loadNativeAd(activity: Activity, nativeId: String) {
        // A missing id is reported as a load failure, so callers waiting on the listener still get
        // an answer.
        if(nativeId.isEmpty()
            || nativeId == "0"
        ){
            listener?.onAdFailedToLoad(AdType.NATIVE)
            return
        }

        val adRequest = AdRequest.Builder().build()

        adLoader = AdLoader.Builder(activity, nativeId)
            .forNativeAd{
                // Replaces any earlier single ad, so callers read the nativeAd property after the
                // onAdLoaded callback.
                nativeAd = it

                listener?.onAdLoaded(AdType.NATIVE)
            }
            .withAdListener(object: AdListener(){
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    super.onAdFailedToLoad(adError)
                    listener?.onAdFailedToLoad(AdType.NATIVE)
                }
            })
            .build()

        adLoader.loadAd(adRequest)
    }

    fun loadNativeAds(activity: Activity, nativeId: String, numberOfAds: Int) {
        if(nativeId.isEmpty()
            || nativeId == "0"
        ){
            listener?.onAdFailedToLoad(AdType.NATIVE)
            return
        }

        // Clearing before the request keeps ads from an earlier batch out of this batch's list.
        nativeAds.clear()

        val adRequest = AdRequest.Builder().build()

        adLoader = AdLoader.Builder(activity, nativeId)
            .forNativeAd{
                nativeAds.add(it)
                // This block runs once per ad, and isLoading turns false only when the loader has
                // finished, so the listener normally gets one onAdLoaded per batch instead of one
                // per ad; for a batch of three, the first two additions stay silent.
                if(!adLoader.isLoading) listener?.onAdLoaded(AdType.NATIVE)
            }
            .withAdListener(object: AdListener(){
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    super.onAdFailedToLoad(adError)
                    listener?.onAdFailedToLoad(AdType.NATIVE)
                }
            })
            .build()

        adLoader.loadAds(adRequest, numberOfAds)
    }

    /**
     * Builds a new view for each call, so the same NativeAd can be bound into several views. Asset
     * slots are found by id in item_native_ad, and each one is filled or hidden depending on
     * whether the ad carries that asset.
     */
    fun populateNativeAdView(activity: Activity, nativeAd: NativeAd): NativeAdView {
        val adView = NativeAdView(activity)
        val inflater = activity.layoutInflater
        // Inflating with a null parent returns the layout root itself, which becomes the ad view's
        // only child.
        adView.addView(inflater.inflate(R.layout.item_native_ad, null))

        // Set the media view.
        adView.findViewById<MediaView>(R.id.ad_media)?.let {
            adView.mediaView = it
        }

        // Set other ad assets.
        adView.findViewById<View>(R.id.ad_title)?.let {
            adView.headlineView = it
        }

        adView.findViewById<View>(R.id.ad_body)?.let {
            adView.bodyView = it
        }

        adView.findViewById<View>(R.id.ad_call_to_action)?.let {
            adView.callToActionView = it
        }

        adView.findViewById<View>(R.id.ad_app_icon)?.let {
            adView.iconView = it
        }

        // The headline is guaranteed to be in every NativeAd.
        (adView.headlineView as TextView?)?.text = nativeAd.headline

        // These assets aren't guaranteed to be in every NativeAd.
        nativeAd.mediaContent?.let {
            adView.mediaView?.mediaContent = it
        }

        if (nativeAd.body == null) {
            adView.bodyView?.visibility = View.INVISIBLE
        } else {
            adView.bodyView?.visibility = View.VISIBLE
            (adView.bodyView as TextView?)?.text = nativeAd.body
        }

        if (nativeAd.callToAction == null) {
            adView.callToActionView?.visibility = View.INVISIBLE
        } else {
            adView.callToActionView?.visibility = View.VISIBLE
            (adView.callToActionView as TextView?)?.text = nativeAd.callToAction
        }

        if (nativeAd.icon == null) {
            // GONE removes the icon's space entirely, while the other missing assets use INVISIBLE
            // and keep their space in the layout.
            adView.iconView?.visibility = View.GONE
        } else {
            (adView.iconView as ImageView?)?.setImageDrawable(
                nativeAd.icon?.drawable)
            adView.iconView?.visibility = View.VISIBLE
        }

        if (nativeAd.price == null) {
            adView.priceView?.visibility = View.INVISIBLE
        } else {
            adView.priceView?.visibility = View.VISIBLE
            (adView.priceView as TextView?)?.text = nativeAd.price
        }

        if (nativeAd.store == null) {
            adView.storeView?.visibility = View.INVISIBLE
        } else {
            adView.storeView?.visibility = View.VISIBLE
            (adView.storeView as TextView?)?.text = nativeAd.store
        }

        if (nativeAd.starRating == null) {
            adView.starRatingView?.visibility = View.INVISIBLE
        } else {
            (adView.starRatingView as RatingBar?)?.rating = nativeAd.starRating!!.toFloat()
            adView.starRatingView?.visibility = View.VISIBLE
        }

        if (nativeAd.advertiser == null) {
            adView.advertiserView?.visibility = View.INVISIBLE
        } else {
            (adView.advertiserView as TextView?)?.text = nativeAd.advertiser
            adView.advertiserView?.visibility = View.VISIBLE
        }

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(nativeAd)

        return adView
    }

    //****** END NATIVE AD METHODS *******//

    //****** BANNER METHODS *******//

    fun loadBanner(activity: Activity, bannerId: String){
        // Creates a fresh AdView on every call and puts it into the activity's banner_layout
        // container only once an ad has loaded.
        if(bannerId.isEmpty()
            || bannerId == "0"
        ){
            listener?.onAdFailedToLoad(AdType.BANNER)
            return
        }

        // There is no null check here, so the activity's layout must contain a RelativeLayout with
        // this id.
        val adsLayoutParent = activity.findViewById<RelativeLayout>(R.id.banner_layout)

        val adView = createAdViewBanner(activity, bannerId)

        // Reserves the expected banner height before loading so content does not jump when the ad
        // arrives. A height of 50 dp at density 2.625 gives 131 px.
        val heightPx = dpToPx(adView.adSize!!.height)
        adsLayoutParent.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
            heightPx
        )
        adsLayoutParent.visibility = View.VISIBLE

        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                // Once the ad arrives, the fixed reserved height gives way to wrap content so the
                // container matches the real ad view.
                adsLayoutParent.layoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                )
                adView.visibility = View.VISIBLE
                adsLayoutParent.addView(adView)
                listener?.onAdLoaded(AdType.BANNER)
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                super.onAdFailedToLoad(loadAdError)
                // Hiding the container on failure gives the reserved height back to the rest of
                // the screen.
                adsLayoutParent.visibility = View.GONE
                adView.visibility = View.GONE
                listener?.onAdFailedToLoad(AdType.BANNER)
            }

            override fun onAdClicked() {
                super.onAdClicked()
                listener?.onAdClicked(AdType.BANNER)
            }
        }

        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    private fun createAdViewBanner(activity: Activity, bannerId: String): AdView {
        val adView = AdView(activity)
        adView.adSize = getAdSize(activity)
        adView.adUnitId = bannerId

        return adView
    }

    /**
     * Turns the screen width from pixels into dp for the adaptive banner API. For example, 1080 px
     * at density 2.625 gives 411.43, which toInt cuts to 411 dp.
     */
    private fun getAdSize(activity: Activity): AdSize {
        val adWidthPixels = getScreenWidth(activity)
        val density = activity.resources.displayMetrics.density
        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth)
    }
    //****** END BANNER METHODS *******//

    //********* INTERSTITIAL ON ACTION *******//
    fun showInterstitialForAction(activity: Activity, actionName: InterstitialActionName): Boolean {
        // Without a loaded ad this returns false before the counter is touched, so actions taken
        // while no ad is ready do not advance it.
        if (!isInterstitialLoaded()) return false

        // The returned value is the running action count that every per-action rate below is
        // tested against.
        val fireRate = MyApplication.getInstance().incrementInterstitialFireRate()

        // Must run before the modulo tests, because the rate fields still hold -1 until this call.
        setInterstitialFireRate(activity)

        when(actionName){
            InterstitialActionName.BACK -> {
                // The ad shows when the count is a multiple of the rate; with a rate of 3, counts
                // 3 and 6 show it, while counts 4 and 5 return false.
                if(fireRate % interstitialFireRateBack == 0){
                    showInterstitialAd(activity)
                } else return false
            }
            InterstitialActionName.SAVE -> {
                // Save has a second trigger: the one count equal to the configured first-save
                // value also shows the ad, even when it is not a multiple of the rate.
                if(fireRate % interstitialFireRateSave == 0
                    || fireRate == startInterstitialSaveFireRate
                ){
                    showInterstitialAd(activity)
                }
                else return false
            }
            InterstitialActionName.SHARE -> {
                if(fireRate % interstitialFireRateShare == 0){
                    showInterstitialAd(activity)
                } else return false
            }
            else -> return false
        }

        // Reached only after showInterstitialAd was called, which returns true here because the
        // loaded check at the top passed.
        return true
    }

    /**
     * Reads each rate from integer resources only while it still holds -1, so the values are fixed
     * for the life of this helper.
     */
    private fun setInterstitialFireRate(activity: Activity) {
        if(interstitialFireRateSave == -1)
            interstitialFireRateSave = activity.resources.getInteger(R.integer.interstitial_fire_rate_save)

        if(interstitialFireRateShare == -1)
            interstitialFireRateShare = activity.resources.getInteger(
                R.integer.interstitial_fire_rate_share)

        if(interstitialFireRateBack == -1)
            interstitialFireRateBack = activity.resources.getInteger(
                R.integer.interstitial_fire_rate_back)

        if(startInterstitialSaveFireRate == -1)
            startInterstitialSaveFireRate = activity.resources.getInteger(
                R.integer.first_interstitial_save_on_fire_rate)
    }
    //********* END INTERSTITIAL ON ACTION *******//

    //********* COMPUTE METHODS *******//

    fun getBannerHeightPx(activity: Activity): Int {
        // Computes the same adaptive size that loadBanner would use, without creating an AdView,
        // so callers can reserve space ahead of time.
        return dpToPx(getAdSize(activity).height)
    }

    /**
     * Converts a dp value to pixels using the system density, rounded to the nearest pixel.
     */
    private fun dpToPx(dp: Int): Int
            = (dp * Resources.getSystem().displayMetrics.density).roundToInt()


    /**
     * On Android 11 and later this reads the width from the current window bounds; older versions
     * read widthPixels from the default display through deprecated calls.
     */
    private fun getScreenWidth(context: Context): Int {
        val displayMetrics = DisplayMetrics()

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics = (context.getSystemService(
                Context.WINDOW_SERVICE
            ) as WindowManager).currentWindowMetrics
            val bounds = windowMetrics.bounds

            bounds.width()
        } else {
            @Suppress("DEPRECATION")
            val display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay

            @Suppress("DEPRECATION")
            display.getMetrics(displayMetrics)

            displayMetrics.widthPixels
        }
    }

    //********* END COMPUTE METHODS *******//
}
