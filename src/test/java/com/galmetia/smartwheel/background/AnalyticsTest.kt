/*
 * Checks that finishing a ride reaches Firebase Analytics as a last_riding event carrying the
 * ride's distance. The event is read back from the verbose FA log that measurementOn enables.
 */
package com.galmetia.smartwheel.background

import com.galmetia.smartwheel.AppHost
import com.galmetia.smartwheel.data.entities.RidingSession
import com.galmetia.smartwheel.data.enums.FinishRideReason
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.model.EeyoBehavior
import com.galmetia.smartwheel.stubwheel.StubWheel
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowLog

/** Analytics: the app's events go through the served Firebase Analytics package to its measurement. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AnalyticsTest {

    @Test
    fun aFinishedRideIsLoggedAsLastRiding() {
        AppHost.supplyService()
        AppHost.measurementOn()
        // A fresh session, so the 1200 m set next is the whole distance the event must report.
        Config.currentRide = RidingSession.make()
        EeyoBehavior.updateSessionDistance(1200)
        EeyoBehavior.finishRiding(FinishRideReason.IDLE_TIMEOUT)
        // The event may be logged after finishRiding returns, so the FA log is checked repeatedly
        // for up to 15000 ms while StubWheel pumps.
        assertTrue(StubWheel.pumpUntil(15000) {
            ShadowLog.getLogsForTag("FA").any { it.msg.startsWith("Logging event: origin=app,name=last_riding,") && it.msg.contains("distance=1200") }
        })
    }
}
