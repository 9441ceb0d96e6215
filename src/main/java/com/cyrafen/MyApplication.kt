/*
 * Application class that gathers the user's ad consent, then configures and starts the Mobile Ads
 * SDK once. It sets child-directed and content-rating limits from the age-group mark passed in by
 * the caller. checkConsent stores the mark and listener, pauses the loading manager while consent
 * is gathered, then resumes it and notifies the listener. The SDK can be started at once from
 * consent kept from a previous session, or later in the completion callback; an atomic flag lets
 * only the first of these take effect. It also keeps an interstitial counter and a static instance
 * set in onCreate.
 */
package com.cyrafen

import android.app.Activity
import android.util.Log
import android.widget.Toast
import androidx.multidex.MultiDexApplication
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.ump.FormError
import com.cyrafen.adapters.NeutralAgeGroup
import com.cyrafen.helpers.LoadingManager
import com.cyrafen.helpers.ads.AppOpenManager
import com.cyrafen.helpers.ads.GoogleMobileAdsConsentManager
import java.util.concurrent.atomic.AtomicBoolean

class MyApplication : MultiDexApplication() {
    var appOpenManager = AppOpenManager
    private var listener: ConsentCompletedListener? = null
    private lateinit var consentManager: GoogleMobileAdsConsentManager
    override fun onCreate() {
        super.onCreate()
        this.consentManager = GoogleMobileAdsConsentManager.getInstance(applicationContext)
        // getInstance throws UninitializedPropertyAccessException if called before this assignment
        // runs.
        instance = this
    }

    private var interstitialFireRate = 0
    companion object {
        private lateinit var instance: MyApplication

        fun getInstance(): MyApplication = instance
    }
    /**
     * Returns the value after incrementing; nothing here lowers it except
     * resetInterstitialFireRate.
     */
    fun incrementInterstitialFireRate() = ++interstitialFireRate

    fun resetInterstitialFireRate() {
        interstitialFireRate = 0
    }

    private var neutralAgeGroupMark =""
    private val isMobileAdsInitializeCalled = AtomicBoolean(false)

    fun checkConsent(activity: Activity, neutralAgeGroupMark: String, loadingManager: LoadingManager?, listener: ConsentCompletedListener? = null) {
        // The mark is stored before gathering because initializeMobileAdsSdk reads it. The
        // listener field is replaced on each call, so only the latest caller is notified.
        this.neutralAgeGroupMark = neutralAgeGroupMark
        this.listener = listener
        loadingManager?.onPause()
        consentManager.gatherConsent(activity, NeutralAgeGroup.isUnderAgeOfConsent(neutralAgeGroupMark)) { consentError: FormError? ->
            loadingManager?.onResume()
            consentError?.let {
                // Consent not obtained in current session.
                Log.e(logTag, "${consentError.errorCode}:${consentError.message}")
            }
            // The SDK starts here only if consent now permits requests.
            if (this.consentManager.canRequestAds) initializeMobileAdsSdk()
            this.listener?.onConsentCompleted()
        }
        // This sample attempts to load ads using consent obtained in the previous session.
        if (this.consentManager.canRequestAds) initializeMobileAdsSdk()
    }
    private val logTag = "ConsentManager"
    interface ConsentCompletedListener {
        fun onConsentCompleted()
    }

    /** Returns whether the user has consent to load ads. */
    fun canRequestAd() = consentManager.canRequestAds

    fun isPrivacyOptionsRequired() = consentManager.isPrivacyOptionsRequired

    /* Shows the privacy options form */
    fun showPrivacyOptionsForm(activity: Activity) {
        consentManager.showPrivacyOptionsForm(activity) { formError: FormError? ->
            formError?.let {
                // A form error is only shown to the user as a short toast.
                Toast.makeText(activity, formError.message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun initializeMobileAdsSdk() {
        // getAndSet returns the old value, so only the first call goes on. Later calls return even
        // if the age mark has changed since then, keeping the first configuration.
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return
        }
        MobileAds.setRequestConfiguration(
            MobileAds.getRequestConfiguration()
                .toBuilder()
                .setTagForUnderAgeOfConsent(if(NeutralAgeGroup.isUnderAgeOfConsent(this.neutralAgeGroupMark))1 else 0)
                .setMaxAdContentRating(when(neutralAgeGroupMark){
                    NeutralAgeGroup.A1_8 -> RequestConfiguration.MAX_AD_CONTENT_RATING_G
                    NeutralAgeGroup.A9_12 -> RequestConfiguration.MAX_AD_CONTENT_RATING_PG
                    NeutralAgeGroup.A13_17 -> RequestConfiguration.MAX_AD_CONTENT_RATING_T
                    else -> RequestConfiguration.MAX_AD_CONTENT_RATING_MA})
                .build())
        MobileAds.initialize(this) {
            // The first app-open ad is loaded only after initialization completes, and only if
            // consent still allows requests.
            if (canRequestAd()) appOpenManager.loadAd(this)
        }
    }

}
