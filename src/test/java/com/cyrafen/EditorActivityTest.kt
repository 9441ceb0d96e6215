/*
 * Opens the editor through TestApp with a kept age mark, taps its buttons, and then checks the
 * effects. It looks at the shadow content resolver's inserts, updates and output streams, at the
 * toasts and started intents, and at ad callbacks counted through adsHelperManager's listener.
 * Save runs off the main thread, so the save helper polls for it and then idles the looper. Marks
 * "b", "d" and "e" choose the child, plain and consent-form paths.
 */
package com.cyrafen

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cyrafen.TestApp.app
import com.cyrafen.TestApp.idle
import com.cyrafen.TestApp.openEditor
import com.cyrafen.helpers.ads.AdsHelper
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.nativead.NativeAdView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EditorActivityTest {
    /**
     * The first four bytes every PNG file starts with; each test checks saved and shared files
     * against them.
     */
    private val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())

    /**
     * Saves are inserted here, and their uris are this collection followed by "/" and a row
     * number.
     */
    private val collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)

    @Before
    fun reset() = TestApp.reset()

    private fun tap(activity: EditorActivity, id: Int) {
        activity.findViewById<View>(id).performClick()
        // Lets posted work, such as ad show callbacks, run before the test checks it.
        idle(600)
    }

    /** Taps Save and waits for the view model's background save; gives the bytes it wrote. */
    private fun save(activity: EditorActivity): ByteArrayOutputStream {
        val resolver = shadowOf(app.contentResolver)
        // A save ends with an update of its row, so growth in this count marks a finished save.
        val saved = resolver.updateStatements.size
        val written = ByteArrayOutputStream()
        // Assumes the next insert gets row number saved + 1, which matches the later toast
        // expecting collection/2 after two saves.
        resolver.registerOutputStream(Uri.parse("$collection/${saved + 1}"), written)
        tap(activity, R.id.btn_save)
        // Polls up to 250 × 20 ms = 5 s for the background save.
        for (i in 1..250) {
            if (resolver.updateStatements.size > saved) break
            Thread.sleep(20)
        }
        // Runs main-thread work that is already due, such as the LiveData toast.
        idle(0)
        return written
    }

    @Test
    fun eachSaveAddsANewPictureToTheGallery() {
        val activity = openEditor("d").get()
        val resolver = shadowOf(app.contentResolver)
        val written = listOf(save(activity), save(activity))

        val inserted = resolver.insertStatements.map { it.contentValues }
        assertEquals(2, inserted.size)
        for (values in inserted) {
            assertTrue(values.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches(Regex("\\d+\\.png")))
            assertEquals("Pictures/${app.getString(R.string.app_name)}/", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        }
        // Each save gets its own display name, so the second does not overwrite the first.
        assertNotEquals(inserted[0].get(MediaStore.Images.Media.DISPLAY_NAME), inserted[1].get(MediaStore.Images.Media.DISPLAY_NAME))
        // IS_PENDING 0 in every update means each picture was released after writing.
        for (update in resolver.updateStatements) assertEquals(0, update.contentValues.getAsInteger(MediaStore.Images.Media.IS_PENDING))
        for (out in written) assertArrayEquals(png, out.toByteArray().copyOf(4))
        assertEquals(activity.getString(R.string.saved, "$collection/2"), ShadowToast.getTextOfLatestToast())
        assertEquals(2, ShadowToast.shownToastCount())
    }

    @Test
    fun shareSendsThePictureThroughTheFileProvider() {
        val activity = openEditor("d").get()
        tap(activity, R.id.btn_share)
        // nextStarted pops the started intent; Share starts a chooser that wraps the send intent.
        val chooser = TestApp.nextStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.cyrafen.provider", uri.authority)
        // The FileProvider path's last segment names the file written to the cache folder.
        val shared = File(app.cacheDir, uri.lastPathSegment!!)
        assertArrayEquals(png, shared.readBytes().copyOf(4))
    }

    @Test
    fun interstitialShowsOnTheCountedActionsOnly() {
        val activity = openEditor("d").get()
        var shown = 0
        activity.adsHelperManager.setListener(object : AdsHelper.AdsHelperListener {
            override fun onAdShowed(adType: AdsHelper.AdType) {
                shown++
            }
        })
        // Rates: save every 3rd action and on the 1st, share every 2nd, back every 5th.
        val shownAfter = (1..3).map {
            save(activity)
            shown
        }
        // Save 1 shows an ad, save 2 shows none, and save 3 shows one, giving 1, 1, 2.
        assertEquals(listOf(1, 1, 2), shownAfter)
        tap(activity, R.id.btn_share)
        // Share is the 4th counted action, and the test expects it to show one.
        assertEquals(3, shown)
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        idle(600)
        // Back, the 5th action, shows the 4th ad and then finishes the activity.
        assertEquals(4, shown)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun bannerAndNativeAdFillTheirPlaces() {
        val activity = openEditor("d").get()
        val banner = activity.findViewById<ViewGroup>(R.id.banner_layout)
        assertEquals(View.VISIBLE, banner.visibility)
        assertTrue(banner.getChildAt(0) is AdView)
        val nativeAdView = activity.findViewById<ViewGroup>(R.id.native_ad_container).getChildAt(0) as NativeAdView
        // The native view's title comes from the loaded ad's headline.
        assertEquals(activity.adsHelperManager.nativeAd!!.headline, nativeAdView.findViewById<TextView>(R.id.ad_title).text)

        // An id that fails to load must hide the banner layout.
        activity.adsHelperManager.loadBanner(activity, "not-an-ad-unit")
        idle(100)
        assertEquals(View.GONE, banner.visibility)
    }

    @Test
    fun nativeAdBatchTellsTheListenerOnceAfterTheLastAd() {
        val activity = openEditor("d").get()
        var told = 0
        activity.adsHelperManager.setListener(object : AdsHelper.AdsHelperListener {
            override fun onAdLoaded(adType: AdsHelper.AdType) {
                told++
            }
        })
        activity.adsHelperManager.loadNativeAds(activity, activity.getString(R.string.native_id), 3)
        idle(100)
        assertEquals(3, activity.adsHelperManager.nativeAds.size)
        // Three ads arrive but the listener hears once, after the last, when the loader stops
        // loading.
        assertEquals(1, told)
    }

    @Test
    fun privacyOptionsShowOnceConsentWasObtained() {
        // Mark "e" is an adult group, which asks for privacy options.
        val activity = openEditor("e").get()
        val button = activity.findViewById<View>(R.id.btn_privacy)
        assertEquals(View.VISIBLE, button.visibility)
        tap(activity, R.id.btn_privacy)
        // With consent obtained, the form shows without an error toast.
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun privacyOptionsFormErrorIsShownWhenNotRequired() {
        // Mark "b" is a child group, for which privacy options are not required.
        val activity = openEditor("b").get()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btn_privacy).visibility)
        activity.showPrivacyOptionsForm()
        idle(100)
        assertTrue(ShadowToast.getTextOfLatestToast().isNotEmpty())
    }
}
