package com.galmetia.smartwheel

import com.galmetia.smartwheel.model.Config
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class StartTest {
    @Test
    fun newUserLandsOnTheLandingPage() {
        // Comes first, because the application loads lazily and binds the service while it is
        // created.
        AppHost.supplyService()
        val server = AppHost.startServer()
        val activity = AppHost.launch().get()
        assertEquals("landingPage", AppHost.destination(activity))
        val texts = AppHost.texts(activity.window.decorView)
        assertTrue(texts.toString(), texts.containsAll(listOf(activity.getString(R.string.signup_title), activity.getString(R.string.signin_title))))
        server.stop()
    }

    @Test
    fun signedInUserWithoutEulaConsentGoesToTheEula() {
        AppHost.supplyService()
        val server = AppHost.startServer()
        // A stored email with no EULA consent is enough to change the start screen.
        Config.email = "rider@example.com"
        val activity = AppHost.launch().get()
        assertEquals("eulaPage", AppHost.destination(activity))
        server.stop()
    }
}
