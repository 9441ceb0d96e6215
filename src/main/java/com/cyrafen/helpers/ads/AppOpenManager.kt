/*
 * Loads one app-open ad, holds it until it is shown, dismissed or fails, and passes each load and
 * show event to a single listener. A successful loadAd fills appOpenAd and isAdAvailable.
 * showAdIfAvailable attaches the full-screen callback and shows the ad. That callback clears both
 * fields after a dismiss or a show failure, so the next loadAd fetches again. The object registers
 * itself with the process lifecycle, so each app start reaches the listener through
 * onAppOpenStartLifecycle.
 */
package com.cyrafen.helpers.ads

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.cyrafen.R

object AppOpenManager : DefaultLifecycleObserver {
    interface AppOpenManagerListener {
        fun onAppOpenLoaded()
        fun onAppOpenFailedToLoad()
        fun onAppOpenShowed()
        fun onAppOpenFailedToShow()
        fun onAppOpenDismissed()
        fun onAppOpenClicked()
        fun onAppOpenStartLifecycle()
    }

    private const val logTag = "AppOpenManager"

    var appOpenAd: AppOpenAd? = null
    /**
     * This is true only between a successful load and the next dismiss, show failure or load
     * failure. Because loadAd returns early while it is set, at most one ad is held.
     */
    var isAdAvailable = false
    private var listener: AppOpenManagerListener? = null
    /**
     * This is a one-shot flag: the next showAdIfAvailable call resets it and shows nothing.
     */
    private var isNextAdDisabled = false

    init {
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    fun setListener(appOpenManagerListener: AppOpenManagerListener? = null) {
        listener = appOpenManagerListener
    }

    fun removeListener() {
        listener = null
    }

    /**
     * The listener argument replaces the stored one before the request. The load callbacks read
     * the field when they fire, so they report to whichever listener is set by then.
     */
    fun loadAd(context: Context, appOpenManagerListener: AppOpenManagerListener? = listener) {
        if (isAdAvailable) {
            Log.d(logTag, "AppOpen already loaded")
            return
        }
        // Create a new ad request.
        Log.d(logTag, "Loading AppOpen")

        setListener(appOpenManagerListener)
        val adRequest = AdRequest.Builder().build()
        AppOpenAd.load(context,
            context.getString(R.string.app_open),
            adRequest,
            object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(ad: AppOpenAd) {
                    super.onAdLoaded(ad)
                    Log.d(logTag, "AppOpen loaded")
                    appOpenAd = ad
                    isAdAvailable = true
                    listener?.onAppOpenLoaded()
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    super.onAdFailedToLoad(loadAdError)
                    Log.d(logTag, "AppOpen failed to load")
                    removeAd()
                    listener?.onAppOpenFailedToLoad()
                }
            })
    }

    fun showAdIfAvailable(activity: Activity, appOpenManagerListener: AppOpenManagerListener?) {
        // When the flag is set, the whole call is skipped: the listener is not stored and the
        // loaded ad stays for a later call.
        if (isNextAdDisabled) {
            isNextAdDisabled = false
        } else {
            listener = appOpenManagerListener

            // If appOpenAd is null, both calls are skipped and no listener method is invoked.
            appOpenAd?.fullScreenContentCallback = getShowOpenAdCallback()
            appOpenAd?.show(activity)
        }
    }

    private fun getShowOpenAdCallback() = object : FullScreenContentCallback() {
        override fun onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent()
            // Clearing the ad here lets the next loadAd request a fresh one instead of returning
            // early.
            removeAd()
            listener?.onAppOpenDismissed()
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            super.onAdFailedToShowFullScreenContent(adError)
            removeAd()
            listener?.onAppOpenFailedToShow()
        }

        override fun onAdShowedFullScreenContent() {
            super.onAdShowedFullScreenContent()
            listener?.onAppOpenShowed()
        }

        override fun onAdClicked() {
            super.onAdClicked()
            listener?.onAppOpenClicked()
        }
    }

    private fun removeAd() {
        appOpenAd = null
        isAdAvailable = false
    }

    fun disableShowingNextAd() {
        isNextAdDisabled = true
    }

    /**
     * The process lifecycle calls this whenever the app's first activity starts, including returns
     * from background.
     */
    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        listener?.onAppOpenStartLifecycle()
    }
}
