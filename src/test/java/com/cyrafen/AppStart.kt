package com.cyrafen

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.startup.InitializationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * Starts the app as its host would: the launcher activity that the manifest names, with the real
 * MyApplication and the manifest's InitializationProvider. Saves what the window shows once the
 * splash has ended to target/start.png. Run it with `mvn test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.cyrafen.androidx-startup")
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().windowFocusChanged(true).get()
        for (seconds in listOf(2L, 11L)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(if (seconds == 2L) 2 else 9))
            val window = activity.window.decorView
            val shot = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
            window.draw(Canvas(shot))
            File("target/start-$seconds.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
