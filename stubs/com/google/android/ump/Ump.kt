// Stand-in for the User Messaging Platform (consent) SDK, which no registry here serves. It shows no form and
// keeps the consent state in memory: consent is required unless the request is tagged under the age of consent,
// until a consent form has been answered.
package com.google.android.ump

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

private fun post(action: () -> Unit) {
    Handler(Looper.getMainLooper()).post(action)
}

class FormError(val errorCode: Int, val message: String)

class ConsentRequestParameters private constructor(val isTagForUnderAgeOfConsent: Boolean) {
    class Builder {
        private var tagForUnderAgeOfConsent = false

        fun setTagForUnderAgeOfConsent(tag: Boolean) = apply { tagForUnderAgeOfConsent = tag }
        fun build() = ConsentRequestParameters(tagForUnderAgeOfConsent)
    }
}

interface ConsentForm {
    fun interface OnConsentFormDismissedListener {
        fun onConsentFormDismissed(formError: FormError?)
    }
}

class ConsentInformation internal constructor() {
    enum class PrivacyOptionsRequirementStatus { NOT_REQUIRED, REQUIRED }

    /** Null until a consent info update has answered. */
    internal var isConsentRequired: Boolean? = null
    internal var isFormAnswered = false

    /**
     * The real SDK gets this status from its server; here it is REQUIRED only once a form has been
     * answered.
     */
    val privacyOptionsRequirementStatus
        get() = if (isFormAnswered) PrivacyOptionsRequirementStatus.REQUIRED else PrivacyOptionsRequirementStatus.NOT_REQUIRED

    fun canRequestAds() = isConsentRequired == false

    /**
     * The activity is ignored and onFailure is never called, unlike the real SDK, which queries a
     * server and can fail.
     */
    fun requestConsentInfoUpdate(activity: Activity, params: ConsentRequestParameters, onSuccess: () -> Unit, onFailure: (FormError) -> Unit) = post {
        isConsentRequired = !params.isTagForUnderAgeOfConsent && !isFormAnswered
        onSuccess()
    }

    fun reset() {
        isConsentRequired = null
        isFormAnswered = false
    }
}

object UserMessagingPlatform {
    private val consentInformation = ConsentInformation()

    fun getConsentInformation(context: Context) = consentInformation

    fun loadAndShowConsentFormIfRequired(activity: Activity, listener: ConsentForm.OnConsentFormDismissedListener) = post {
        if (consentInformation.isConsentRequired == true) {
            consentInformation.isFormAnswered = true
            consentInformation.isConsentRequired = false
        }
        listener.onConsentFormDismissed(null)
    }

    fun showPrivacyOptionsForm(activity: Activity, listener: ConsentForm.OnConsentFormDismissedListener) = post {
        listener.onConsentFormDismissed(
            if (consentInformation.isFormAnswered) null else FormError(3, "The privacy options form is not required."))
    }
}
