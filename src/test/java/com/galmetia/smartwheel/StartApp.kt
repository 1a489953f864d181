package com.galmetia.smartwheel

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import java.io.File

/**
 * The README's start: the host's part around the app, then the app as the launcher starts it.
 * Run it with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
class StartApp {
    @Test
    fun start() {
        AppHost.supplyService()
        AppHost.measurementOn()
        val server = AppHost.startServer()
        val wheel = AppHost.wheelNearby(server.wheels.first())
        val activity = AppHost.launch(millis = 5000).get()
        shadowOf(Looper.getMainLooper()).idle()
        println("Screen: " + AppHost.destination(activity))
        AppHost.texts(activity.window.decorView).forEach { println("  " + it) }
        val png = File("target/start-screen.png")
        AppHost.screenshot(activity, png)
        println("Screenshot: " + png.absolutePath)
        wheel.shutdown()
        server.stop()
    }
}
