/*
 * Base activity that works out a shared UI scale from the screen size and delays a one-time hook
 * until the window's first focus change. It registers itself as listener for both ad helpers.
 * Every ad callback is empty except the app-open ones: a lifecycle start shows an app-open ad if
 * one is available, and a dismissal loads the next one when consent allows. Consent and privacy
 * calls are passed on to the application object, which must be a MyApplication.
 */
package com.cyrafen

import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import com.cyrafen.helpers.LoadingManager
import com.cyrafen.helpers.ads.AdsHelper
import com.cyrafen.helpers.ads.AppOpenManager

open class MasterActivity : AppCompatActivity(),AppOpenManager.AppOpenManagerListener, AdsHelper.AdsHelperListener {

    /**
     * Set in onCreate and cleared on the first focus change after it, whether focus is gained or
     * lost, so onFirstInit runs once per onCreate.
     */
    private var firstInit = false
    var adsHelperManager = AdsHelper()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setScale()
        firstInit = true
        appOpenManager.setListener(this)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (firstInit) onFirstInit()
        firstInit = false
    }

    @RequiresApi(Build.VERSION_CODES.O)
    override fun onPointerCaptureChanged(hasCapture: Boolean) {
        super.onPointerCaptureChanged(hasCapture)
    }

    private fun setScale() {
        val dm = resources.displayMetrics
        // Screen diagonal in pixels divided by the density dpi
        val diagonalInches = Math.sqrt((dm.widthPixels * dm.widthPixels + dm.heightPixels * dm.heightPixels).toDouble()) / dm.densityDpi
        // Example: 1080x1920 at 420 dpi gives about 2203 / 420 ≈ 5.2 inches, so scale stays at
        // density; 1600x2560 at 320 dpi gives about 3019 / 320 ≈ 9.4 inches, so scale becomes
        // density times 2.
        scale = dm.density
        if (diagonalInches > 9) scale *= 2f
        else if (diagonalInches > 6) scale *= 1.5f
    }

    protected open fun onFirstInit() {}

    override fun onResume() {
        super.onResume()
        // The helper's listener is set again on every resume, not only in onCreate.
        adsHelperManager.setListener(this)
    }

    companion object {
        /**
         * Static and shared by every activity, overwritten on each onCreate, and 0 until the first
         * one runs.
         */
        @JvmField
        var scale = 0f
    }

    override fun onAdClicked(adType: AdsHelper.AdType) {}

    override fun onAdDismissed(adType: AdsHelper.AdType) {}

    override fun onAdFailedToLoad(adType: AdsHelper.AdType) {}

    override fun onAdFailedToShow(adType: AdsHelper.AdType) {}

    override fun onAdLoaded(adType: AdsHelper.AdType) {}

    override fun onAdNotShowed(adType: AdsHelper.AdType) {}

    override fun onAdShowed(adType: AdsHelper.AdType) {}

    override fun onAppOpenClicked() {}

    override fun onAppOpenDismissed() {
        // The next app-open ad is requested only while the consent manager still allows ad
        // requests.
        if(canRequestAd())
        appOpenManager.loadAd(this,this)
    }

    override fun onAppOpenFailedToLoad() {}

    override fun onAppOpenFailedToShow() {}

    override fun onAppOpenLoaded() {
        Log.d("tag","dsasd")
    }

    override fun onAppOpenShowed() {}

    override fun onAppOpenStartLifecycle() {
        appOpenManager.showAdIfAvailable(this,this)
    }

    val appOpenManager: AppOpenManager get() = AppOpenManager

    /**
     * These forward to the application object; the cast throws ClassCastException if the
     * application is not a MyApplication.
     */
    fun checkConsent(loadingManager: LoadingManager, neutralAgeGroupMark: String,listener: MyApplication.ConsentCompletedListener) = (application as MyApplication).checkConsent(this,neutralAgeGroupMark,loadingManager,listener)
    fun canRequestAd() = (application as MyApplication).canRequestAd()
    fun isPrivacyOptionsRequired() = (application as MyApplication).isPrivacyOptionsRequired()
    fun showPrivacyOptionsForm()  = (application as MyApplication).showPrivacyOptionsForm(this)
}
