/*
 * Runs one full cold start under Robolectric with native graphics and writes two window snapshots
 * as PNGs into target/, for a person to look at; it asserts nothing.
 */
package com.cyrafen

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.startup.InitializationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as its host would: the launcher activity that the manifest names, with the real
 * MyApplication and the manifest's InitializationProvider. Saves what the window shows during the
 * splash and after it. Run it with `mvn test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private fun saveWindow(activity: Activity, path: String) {
        val window = activity.window.decorView
        // The decor view has its size here because setup() and window focus have already run
        // layout.
        val shot = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(shot))
        File(path).outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun start() {
        // Registers the startup provider under the authority androidx.startup uses, package name
        // plus ".androidx-startup", so its initializers run before the activity does.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.cyrafen.androidx-startup")
        val app = RuntimeEnvironment.getApplication()
        // The launch intent comes from the merged manifest; !! fails the run if the app declares
        // no launcher.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().windowFocusChanged(true).get()
        TestApp.idle(2000)
        // Taken at 2 s, during the splash.
        saveWindow(activity, "target/start-2.png")
        TestApp.idle(9000)
        // Taken at 11 s, after the splash, which the MainActivityTest timings show is gone by
        // about 10.1 s.
        saveWindow(activity, "target/start-11.png")
    }
}
