package com.galmetia.smartwheel.background

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import com.galmetia.smartwheel.AppHost
import com.galmetia.smartwheel.RootActivity
import com.galmetia.smartwheel.data.entities.RidingSession
import com.galmetia.smartwheel.data.enums.FinishRideReason
import com.galmetia.smartwheel.googlefit.FitActionRequestCode
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.model.EeyoBehavior
import com.galmetia.smartwheel.stubwheel.StubWheel
import com.galmetia.smartwheel.utils.DateTime
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.request.SessionReadRequest
import java.util.Date
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication

/** Google Fit: a finished ride goes into Fit as a biking session once the location and Fit permission results reach the app. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class GoogleFitTest {

    // a ride as BikeStateViewModel leaves it: started [minutes] ago, [ridingSeconds] of it moving
    private fun ride(minutes: Int, ridingSeconds: Int, calories: Double, distance: Int): Long {
        Config.currentRide = RidingSession(distance = distance, totalDuration = ridingSeconds, calories = calories, startTime = Date().time - minutes * 60_000L)
        return Config.currentRide.startTime
    }

    @Test
    fun aLongRideBecomesABikingSessionAfterThePermissionResults_aShortOneDoesNot() {
        val service = AppHost.supplyService()
        val server = AppHost.startServer()
        AppHost.signedIn("owner@example.com", "Owner1234")
        // the user left the app once and came back: the rides end under the second RootActivity
        AppHost.launch().pause().stop().destroy()
        val controller = AppHost.launch()
        val root = shadowOf(controller.get())
        try {
            // the screens started so far (RootActivity's own permission requests) are done with
            while (root.nextStartedActivityForResult != null) Unit
            val shortStart = ride(minutes = 12, ridingSeconds = 60, calories = 20.0, distance = 900)
            EeyoBehavior.finishRiding(FinishRideReason.IDLE_TIMEOUT)
            StubWheel.pump(1000)
            assertNull(root.nextStartedActivityForResult)
            assertEquals(RootActivity.REQUEST_ID_PERMISSION, root.lastRequestedPermission.requestCode)

            // no location permission yet: Fit asks for it over the screen the user sees
            val start = ride(minutes = 11, ridingSeconds = 61, calories = 42.5, distance = 3300)
            EeyoBehavior.finishRiding(FinishRideReason.IDLE_TIMEOUT)
            assertEquals(FitActionRequestCode.INSERT_AND_VERIFY_SESSION.ordinal, root.lastRequestedPermission.requestCode)
            assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), root.lastRequestedPermission.requestedPermissions.toList())
            shadowOf(AppHost.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            controller.get().onRequestPermissionsResult(root.lastRequestedPermission.requestCode,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))

            // then Fit access: the app asks for it, and the answer comes back to RootActivity
            val signIn = root.nextStartedActivityForResult
            assertEquals(FitActionRequestCode.INSERT_AND_VERIFY_SESSION.ordinal, signIn.requestCode)
            root.receiveResult(signIn.intent, Activity.RESULT_OK, Intent())
            StubWheel.pump(1000)

            // Fit now holds the ride; a read of the week's sessions, as the app's own, returns it
            val read = SessionReadRequest.Builder()
                .setTimeInterval(DateTime().shiftWeek(-1).millisecond(), Date().time, TimeUnit.MILLISECONDS)
                .read(DataType.TYPE_CALORIES_EXPENDED).read(DataType.TYPE_DISTANCE_DELTA)
                .setSessionName("Let's Eeyo").build()
            val response = Fitness.getSessionsClient(AppHost.app, GoogleSignInAccount.createDefault()).readSession(read).result!!
            assertTrue(response.sessions.none { it.getStartTime(TimeUnit.MILLISECONDS) == shortStart })
            val session = response.sessions.single { it.getStartTime(TimeUnit.MILLISECONDS) == start }
            assertEquals("biking", session.activity)
            assertTrue(session.getEndTime(TimeUnit.MILLISECONDS) - start > 600_000)
            val values = response.getDataSet(session).associate { it.dataType to it.dataPoints.single().getValue(if (it.dataType == DataType.TYPE_DISTANCE_DELTA) Field.FIELD_DISTANCE else Field.FIELD_CALORIES) }
            assertEquals(mapOf(DataType.TYPE_CALORIES_EXPENDED to 42.5f, DataType.TYPE_DISTANCE_DELTA to 3300f), values)
        } finally {
            controller.pause().stop().destroy()
            service.releaseGetErrorCodeThread()
            StubWheel.pump(500)
            server.stop()
        }
    }
}
