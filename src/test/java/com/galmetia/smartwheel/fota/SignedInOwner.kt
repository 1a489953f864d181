package com.galmetia.smartwheel.fota

import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.navigation.NavDirections
import androidx.navigation.fragment.NavHostFragment
import com.galmetia.smartwheel.AppHost
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.RootActivity
import com.galmetia.smartwheel.stubserver.StubServer
import com.galmetia.smartwheel.stubwheel.StubWheel
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.junit.Assert.assertTrue

/**
 * owner@example.com, signed in earlier through the app's own sign-in calls, on the dashboard with
 * its wheel SWA000207 beside the phone (paired and certified by the app on connect); the phone on Wi-Fi.
 */
class SignedInOwner {
    val service = AppHost.supplyService()
    val server: StubServer = AppHost.startServer()
    lateinit var wheel: StubWheel
    private lateinit var controller: ActivityController<RootActivity>
    lateinit var activity: RootActivity

    fun launch(): SignedInOwner {
        AppHost.onWifi()
        ShadowLog.stream = System.out
        wheel = AppHost.signedInWithWheel(server)
        controller = AppHost.launch()
        activity = controller.get()
        assertTrue("not certified; on ${page()}", StubWheel.pumpUntil(20000) { wheel.certificated && page() == "mainPage" })
        StubWheel.pump(2000)
        return this
    }

    fun page() = AppHost.destination(activity)

    fun navigate(directions: NavDirections) {
        (activity.supportFragmentManager.fragments.first { it is NavHostFragment } as NavHostFragment).navController.navigate(directions)
        StubWheel.pump(500)
    }

    fun <T : View> find(id: Int): T = activity.findViewById(id)

    fun click(id: Int) {
        find<View>(id).performClick()
        StubWheel.pump(500)
    }

    fun texts(): List<String> = AppHost.texts(activity.window.decorView)

    fun dialog(): DialogFragment? = activity.supportFragmentManager.findFragmentByTag("Dialog") as DialogFragment?

    fun dialogTexts(): List<String> = dialog()?.view?.let { AppHost.texts(it) } ?: emptyList()

    fun clickDialog(id: Int) {
        dialog()!!.requireView().findViewById<View>(id).performClick()
        StubWheel.pump(500)
    }

    /** Leaves the app (its pages stop what they run) and lets the wheel and the server go. */
    fun close() {
        if (::controller.isInitialized) controller.pause().stop().destroy()
        service.stopFota()
        service.releaseGetErrorCodeThread()
        StubWheel.pump(500)
        if (::wheel.isInitialized) wheel.shutdown()
        server.stop()
    }
}
