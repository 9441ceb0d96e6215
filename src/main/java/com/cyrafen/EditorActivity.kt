/*
 * Lets the user save or share the picture view as a PNG and shows banner, native and interstitial
 * ads. Save and Share first pass HelperManager's double-tap guard, then draw the view into a new
 * bitmap and hand it on. Afterwards they ask adsHelperManager for the interstitial tied to that
 * action, and Back does the same. Save reports back through the view model's uri LiveData, and the
 * native ad reaches its container through onAdLoaded.
 */
package com.cyrafen

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import com.cyrafen.helpers.HelperManager
import com.cyrafen.helpers.SavePictureHelper
import com.cyrafen.helpers.ads.AdsHelper

/**
 * Shows the picture with Save, Share and, where consent asks for it, privacy options; carries the
 * banner, native and interstitial ads.
 */
class EditorActivity : MasterActivity() {

    private lateinit var viewModel: EditorActivityViewModel
    private lateinit var picture: View
    private lateinit var nativeAdContainer: ViewGroup

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_editor)
        picture = findViewById(R.id.picture)
        nativeAdContainer = findViewById(R.id.native_ad_container)

        viewModel = ViewModelProvider(this)[EditorActivityViewModel::class.java]
        // Fires for each uri the view model posts after a background save, so every finished save
        // gives one toast naming where the picture went.
        viewModel.uri.observe(this) {
            Toast.makeText(this, getString(R.string.saved, it), Toast.LENGTH_SHORT).show()
        }

        findViewById<View>(R.id.btn_save).setOnClickListener { save() }
        findViewById<View>(R.id.btn_share).setOnClickListener { share() }
        val privacyButton = findViewById<View>(R.id.btn_privacy)
        // The visibility is decided only here, at creation, from the consent state at that moment.
        privacyButton.visibility = if (isPrivacyOptionsRequired()) View.VISIBLE else View.GONE
        privacyButton.setOnClickListener {
            if (!HelperManager.isCrazyTesterClickDetected()) showPrivacyOptionsForm()
        }

        adsHelperManager.loadInterstitial(this, getString(R.string.interstitial_id))
        adsHelperManager.loadBanner(this, getString(R.string.banner_id))
        adsHelperManager.loadNativeAd(this, getString(R.string.native_id))
    }

    override fun onAdLoaded(adType: AdsHelper.AdType) {
        val nativeAd = adsHelperManager.nativeAd
        // onAdLoaded runs for every ad type. Only a loaded native ad replaces the container's
        // content, and clearing the container first keeps at most one native view in it.
        if (adType == AdsHelper.AdType.NATIVE && nativeAd != null) {
            nativeAdContainer.removeAllViews()
            nativeAdContainer.addView(adsHelperManager.populateNativeAdView(this, nativeAd))
        }
    }

    private fun save() {
        if (HelperManager.isCrazyTesterClickDetected()) return
        viewModel.saveImage(this, pictureBitmap())
        adsHelperManager.showInterstitialForAction(this, AdsHelper.InterstitialActionName.SAVE)
    }

    private fun share() {
        if (HelperManager.isCrazyTesterClickDetected()) return
        // The returned uri is what the chooser sends; the tests find it under the
        // com.cyrafen.provider authority, pointing at a file in the cache folder.
        val uri = SavePictureHelper.saveImage(this, "share", getString(R.string.app_name), pictureBitmap(), true)
        // The chooser sends the app to the background; coming back should not show an app-open ad.
        appOpenManager.disableShowingNextAd()
        val send = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(send, null))
        adsHelperManager.showInterstitialForAction(this, AdsHelper.InterstitialActionName.SHARE)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The interstitial is requested before super, because super finishes the activity.
        adsHelperManager.showInterstitialForAction(this, AdsHelper.InterstitialActionName.BACK)
        super.onBackPressed()
    }

    /**
     * Draws the view at its current laid-out size, so it needs a width and height above zero;
     * createBitmap throws otherwise.
     */
    private fun pictureBitmap(): Bitmap =
        Bitmap.createBitmap(picture.width, picture.height, Bitmap.Config.ARGB_8888).also { picture.draw(Canvas(it)) }
}
