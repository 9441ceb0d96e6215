/*
 * Wraps the User Messaging Platform consent state in one process-wide instance. gatherConsent
 * first refreshes the consent information, then loads and shows the consent form if one is
 * required. It ends with one listener call carrying the form error, the update error, or null.
 * canRequestAds and isPrivacyOptionsRequired read the held consent information on each access, so
 * they reflect the latest completed update.
 */
package com.cyrafen.helpers.ads

import android.app.Activity
import android.content.Context
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

/**
 * Gathers and manages user consent through the User Messaging Platform.
 */
class GoogleMobileAdsConsentManager private constructor(context: Context) {

    fun interface OnConsentGatheringCompleteListener {
        fun consentGatheringComplete(error: FormError?)
    }

    private val consentInformation: ConsentInformation =
        UserMessagingPlatform.getConsentInformation(context)

    val isPrivacyOptionsRequired: Boolean
        get() =
            consentInformation.privacyOptionsRequirementStatus ==
                    ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED

    val canRequestAds: Boolean
        get() = consentInformation.canRequestAds()

    fun gatherConsent(
        activity: Activity,
        isUnderAgeOfConsent: Boolean,
        onConsentGatheringCompleteListener: OnConsentGatheringCompleteListener
    ) {
        val params = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(isUnderAgeOfConsent)
            .build()

        consentInformation.requestConsentInfoUpdate(
            activity,
            params,
            {
                // This runs only after a successful update; when no form is required, the callback
                // fires without showing anything.
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                    activity
                ) { formError ->
                    onConsentGatheringCompleteListener.consentGatheringComplete(formError)
                }
            },
            { requestConsentError ->
                onConsentGatheringCompleteListener.consentGatheringComplete(requestConsentError)
            }
        )
    }

    fun showPrivacyOptionsForm(activity: Activity, onConsentFormDismissedListener: ConsentForm.OnConsentFormDismissedListener)  {
        UserMessagingPlatform.showPrivacyOptionsForm(activity, onConsentFormDismissedListener)
    }

    fun resetConsentInformationForTesters() {
        consentInformation.reset()
    }

    companion object {
        @Volatile
        private var instance: GoogleMobileAdsConsentManager? = null

        /**
         * The volatile field lets the fast path skip the lock, and the second check inside
         * synchronized stops two threads from both constructing an instance. Only the context from
         * the first call is kept; later contexts are ignored.
         */
        fun getInstance(context: Context): GoogleMobileAdsConsentManager =
            instance ?: synchronized(this) {
                instance ?: GoogleMobileAdsConsentManager(context).also { instance = it }
            }
    }
}
