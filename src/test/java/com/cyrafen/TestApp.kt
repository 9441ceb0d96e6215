/*
 * Shared helpers for the Robolectric tests. They reset state that lives outside one test, drive
 * the main looper's clock, and launch MainActivity the way the launcher would. openEditor relies
 * on the kept-mark path: a mark committed before launch lets the splash finish and start the
 * editor, which is then built from that intent.
 */
package com.cyrafen

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.core.content.FileProvider
import com.cyrafen.adapters.NeutralAgeGroup
import com.cyrafen.helpers.ads.GoogleMobileAdsConsentManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** Starts the app as its host would, in tests that share one JVM. */
object TestApp {
    /**
     * Counts resets, so each one moves the clock on by one more hour than the last.
     */
    private var testsRun = 0L

    val app get() = RuntimeEnvironment.getApplication()

    fun preferences() = app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE)

    /**
     * The consent state, FileProvider's roots and HelperManager's last tap outlive a test, while
     * the app's folders and the clock are new with each: forget them and move the clock on.
     */
    fun reset() {
        // FileProvider caches its path roots in a static field; clearing it makes the next share
        // resolve the new test's folders.
        FileProvider::class.java.getDeclaredField("sCache").run {
            isAccessible = true
            (get(null) as MutableMap<*, *>).clear()
        }
        GoogleMobileAdsConsentManager.getInstance(app).resetConsentInformationForTesters()
        // Hours are far beyond HelperManager's 500 ms tap window, so the first tap of each test
        // counts.
        ShadowSystemClock.advanceBy(Duration.ofHours(++testsRun))
    }

    /**
     * Runs every main-looper task that falls due while the clock moves on by millis.
     */
    fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun launch(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true)

    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    /** Starts with a kept age group mark and opens the editor that the launcher starts. */
    fun openEditor(mark: String): ActivityController<EditorActivity> {
        // commit writes at once, so MainActivity's onCreate reads the mark.
        preferences().edit().putString(NeutralAgeGroup.SH_PR_AGE_GROUP, mark).commit()
        val launcher = launch()
        // 5 s covers the sped-up splash on the kept-mark path, after which the editor intent has
        // been started.
        idle(5000)
        val editor = Robolectric.buildActivity(EditorActivity::class.java, nextStarted()).setup()
        // The launcher finished itself when it opened the editor.
        launcher.pause().stop().destroy()
        // Lets the lifecycle callbacks from destroying the launcher settle before the test starts.
        idle(100)
        return editor
    }
}
