/*
 * Checks that location fixes delivered during a recorded ride are added to RideSummary.route in
 * arrival order, and that a fix with too wide an accuracy radius is left out. The test starts the
 * ride from the dashboard page. It then reaches the LocationCallback the app registered by
 * reflection on DataCollectionMgr's locationThd and feeds that callback the fixes directly.
 */
package com.galmetia.smartwheel.background

import android.content.Context
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.galmetia.smartwheel.AppHost
import com.galmetia.smartwheel.helper.RideSummary
import com.galmetia.smartwheel.service.DataCollectionMgr
import com.galmetia.smartwheel.stubwheel.StubWheel
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

/** Location route: fixes the fused provider hands to the app's callback go into the ride's route. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class LocationRouteTest {

    /**
     * Builds a fused-provider fix; accuracy is the radius in metres that decides whether the fix
     * is kept.
     */
    private fun fix(lat: Double, lon: Double, accuracy: Float) = Location("fused").apply { latitude = lat; longitude = lon; this.accuracy = accuracy }

    @Test
    fun fixesDuringARideGoIntoTheRoute_wideFixesDoNot() {
        AppHost.onDashboard { page, _ ->
            // the dashboard page starts the ride
            page.readyToGo()
            // Waits up to 7000 ms for recording to start, so the fixes below fall inside the ride.
            assertTrue(StubWheel.pumpUntil(7000) { RideSummary.isRecording })

            // the provider delivers to the callback the app registered (no Play services on the stand-in phone)
            val thread = DataCollectionMgr::class.java.getDeclaredField("locationThd").apply { isAccessible = true }.get(DataCollectionMgr)!!
            val callback = thread.javaClass.getDeclaredField("locationCallback").apply { isAccessible = true }.get(thread) as LocationCallback
            callback.onLocationResult(LocationResult.create(listOf(fix(25.03, 121.56, 10f))))
            // The 80 m fix lies between the kept 10 m and 20 m fixes, so the expected route shows
            // that it was dropped without disturbing the order of the others.
            callback.onLocationResult(LocationResult.create(listOf(fix(25.10, 121.60, 80f))))
            callback.onLocationResult(LocationResult.create(listOf(fix(25.04, 121.57, 20f))))

            assertEquals(listOf(LatLng(25.03, 121.56), LatLng(25.04, 121.57)), RideSummary.route)
        }
    }
}
