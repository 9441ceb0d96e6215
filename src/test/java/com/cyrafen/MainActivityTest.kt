/*
 * Drives MainActivity through Robolectric by moving the main looper's clock. It checks the splash
 * timing, including a pause, the age gate, which age mark is kept, and which ad request
 * configuration follows. It also checks that a kept mark opens the editor exactly once. Offsets
 * count rows from "--", so -2 lands on mark "b" and +2 on mark "e".
 */
package com.cyrafen

import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyrafen.TestApp.idle
import com.cyrafen.TestApp.launch
import com.cyrafen.TestApp.preferences
import com.cyrafen.adapters.NeutralAgeGroup
import com.cyrafen.helpers.ads.AppOpenManager
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun reset() = TestApp.reset()

    private fun splash(activity: MainActivity) =
        (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(1)

    private fun openedActivity() = TestApp.nextStarted()?.component?.className

    /** Scrolls the age list so that the row [offset] rows from "--" is centred, then taps Continue. */
    private fun continueWith(activity: MainActivity, offset: Int) {
        val list = activity.findViewById<RecyclerView>(R.id.age_groups)
        val layoutManager = list.layoutManager as LinearLayoutManager
        // Putting row first + offset at the top centres the row offset rows from "--", because
        // "--" starts as the row after the first visible one.
        layoutManager.scrollToPositionWithOffset(layoutManager.findFirstVisibleItemPosition() + offset, 0)
        // Gives the list time to lay out before Continue reads the snapped row.
        idle(600)
        activity.findViewById<View>(R.id.btn_continue).performClick()
        idle(100)
    }

    @Test
    fun firstStartShowsTheSplashThenTheAgeGroups() {
        val activity = launch().get()
        val splash = splash(activity)
        assertEquals(View.VISIBLE, splash.visibility)
        idle(5000)
        assertEquals(View.VISIBLE, splash.visibility)
        idle(5100)
        // The splash is still up at 5 s and gone by 10.1 s.
        assertEquals(View.GONE, splash.visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.age_gate).visibility)
        assertNull(openedActivity())
    }

    @Test
    fun splashCountdownWaitsWhileTheAppIsAway() {
        val controller = launch()
        idle(3000)
        controller.pause()
        idle(20000)
        controller.resume()
        // 3 s before the pause plus 6.9 s after it leaves the splash showing, so the 20 s away did
        // not count.
        idle(6900)
        val splash = splash(controller.get())
        assertEquals(View.VISIBLE, splash.visibility)
        idle(200)
        assertEquals(View.GONE, splash.visibility)
    }

    @Test
    fun continueOnNoAgeGroupIsRefused() {
        val activity = launch().get()
        // 10.1 s is past the splash, so the age gate is showing.
        idle(10100)
        continueWith(activity, 0)
        assertEquals(activity.getString(R.string.choose_age_group), ShadowToast.getTextOfLatestToast())
        assertFalse(preferences().contains(NeutralAgeGroup.SH_PR_AGE_GROUP))
        assertNull(openedActivity())
    }

    /** After the splash, continues with the row [offset] rows from "--": its [mark] is kept and the editor opens. */
    private fun continueAfterSplash(offset: Int, mark: String): MainActivity {
        val activity = launch().get()
        idle(10100)
        continueWith(activity, offset)
        assertEquals(mark, preferences().getString(NeutralAgeGroup.SH_PR_AGE_GROUP, null))
        assertEquals(EditorActivity::class.java.name, openedActivity())
        return activity
    }

    @Test
    fun childAgeGroupIsKeptAndStartsAdsForChildren() {
        // -2 from "--" is index 1, mark "b", a child group.
        val activity = continueAfterSplash(-2, "b")
        assertFalse(activity.isPrivacyOptionsRequired())
        val configuration = MobileAds.getRequestConfiguration()
        // Tag 1 marks requests as under the age of consent, and PG caps the content rating.
        assertEquals(1, configuration.tagForUnderAgeOfConsent)
        assertEquals(RequestConfiguration.MAX_AD_CONTENT_RATING_PG, configuration.maxAdContentRating)
        // Ads for children still load the app-open ad.
        assertTrue(AppOpenManager.isAdAvailable)
    }

    @Test
    fun adultAgeGroupAnswersTheConsentFormAndStartsAdsForAdults() {
        // +2 from "--" is index 5, mark "e", an adult group.
        val activity = continueAfterSplash(2, "e")
        assertTrue(activity.isPrivacyOptionsRequired())
        val configuration = MobileAds.getRequestConfiguration()
        assertEquals(0, configuration.tagForUnderAgeOfConsent)
        assertEquals(RequestConfiguration.MAX_AD_CONTENT_RATING_MA, configuration.maxAdContentRating)
    }

    @Test
    fun keptAgeGroupSkipsTheListAndOpensTheEditorOnce() {
        preferences().edit().putString(NeutralAgeGroup.SH_PR_AGE_GROUP, "d").commit()
        val controller = launch()
        val activity = controller.get()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.age_gate).visibility)
        // Consent completes at once, so the splash speeds up once more than 4 s have passed.
        idle(4300)
        val progressBar = (splash(activity) as ViewGroup).getChildAt(1) as ProgressBar
        // Progress at 100 means the sped-up splash has run to its end, yet the editor has not
        // opened.
        assertEquals(100, progressBar.progress)
        assertNull(openedActivity())
        // A pause and resume before the splash's last 500 ms must not start the countdown again.
        controller.pause().resume()
        idle(10000)
        assertEquals(EditorActivity::class.java.name, openedActivity())
        // A second poll is empty, so the editor was started only once.
        assertNull(openedActivity())
        assertTrue(activity.isFinishing)
    }
}
