package com.galmetia.smartwheel.background

import com.galmetia.smartwheel.AppHost
import com.galmetia.smartwheel.data.entities.DailyRideRecord
import com.galmetia.smartwheel.data.entities.RidingSession
import com.galmetia.smartwheel.data.enums.FinishRideReason
import com.galmetia.smartwheel.model.AppDatabase
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.model.EeyoBehavior
import com.galmetia.smartwheel.stubwheel.StubWheel
import com.galmetia.smartwheel.utils.DateTime
import com.galmetia.smartwheel.utils.getDistanceMeter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

/** Ride sessions and daily totals (EeyoBehavior, the Room daily history). */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class RideSessionTest {

    /**
     * Config keeps values from earlier tests, so the session, the day and the pending upload are
     * zeroed here.
     */
    private fun freshDay() {
        Config.currentRide = RidingSession.make()
        Config.dailyRide = DailyRideRecord.make()
        Config.distanceUploadCache = 0
    }

    @Test
    fun rideDistanceGoesToDailyTotalsAndAFailedUploadIsSentWithTheNext() {
        AppHost.supplyService()
        val server = AppHost.startServer()
        AppHost.signedIn("owner@example.com", "Owner1234")
        freshDay()
        // Later checks add to this total, since the account may already hold distance.
        val before = server.user("owner@example.com").profile.totalDistance

        // the server refuses the session: the distance waits in the cache
        server.expireAccessTokens()
        EeyoBehavior.updateSessionDistance(1200)
        // Session distance is the latest reported value, not a sum: 1200 followed by 1500 leaves
        // 1500.
        EeyoBehavior.updateSessionDistance(1500)
        assertEquals(1500, Config.currentRide.distance)
        EeyoBehavior.finishRiding(FinishRideReason.IDLE_TIMEOUT)
        StubWheel.pump(1500)
        // The failed upload does not stop finishRiding from moving the 1500 m into the day and
        // clearing the session.
        assertEquals(1500, Config.dailyRide.distance)
        assertEquals(0, Config.currentRide.distance)
        assertEquals(1500, Config.distanceUploadCache)
        assertEquals(before, server.user("owner@example.com").profile.totalDistance)

        // signed in again, the next ride's upload carries both
        AppHost.signedIn("owner@example.com", "Owner1234")
        EeyoBehavior.updateSessionDistance(700)
        EeyoBehavior.finishRiding(FinishRideReason.IDLE_TIMEOUT)
        // The cache reads 0 once an upload succeeds; the 1500 m cached plus 700 m new give the
        // 2200 m added on the server.
        assertTrue(StubWheel.pumpUntil(5000) { Config.distanceUploadCache == 0 })
        assertEquals(before + 2200, server.user("owner@example.com").profile.totalDistance)

        // a ride finished twice while its upload still waits for the server is uploaded once
        EeyoBehavior.updateSessionDistance(300)
        // The server object is locked across both calls so the second call comes while the first
        // upload waits; only 300 m may be added, for 2200 + 300 = 2500.
        synchronized(server) {
            EeyoBehavior.finishRiding(FinishRideReason.IDLE_TIMEOUT)
            EeyoBehavior.finishRiding(FinishRideReason.IDLE_TIMEOUT)
        }
        assertTrue(StubWheel.pumpUntil(5000) { Config.distanceUploadCache == 0 })
        assertEquals(before + 2500, server.user("owner@example.com").profile.totalDistance)
        server.stop()
        // 1500 + 700 + 300 = 2500; the second finishRiding added nothing to the day.
        assertEquals(2500, Config.dailyRide.distance)
    }

    @Test
    fun aRideWithTheWheelGetsEveryTurnOfIt() = AppHost.onDashboard { page, wheel ->
        page.readyToGo()
        assertTrue(StubWheel.pumpUntil(8000) { !Config.eeyoWheelOff })
        StubWheel.pump(1500)
        // 15 s at 3 turns a second, then still; the wheel reports its count every second, and the ride keeps up
        wheel.rpm = 180
        // 45 turns at one per 333 ms of pumped time, close to 3 a second.
        repeat(45) {
            wheel.revolutions++
            StubWheel.pump(333)
            // The ride may trail the wheel by up to five turns, since the count is reported once a
            // second.
            assertTrue("${Config.currentRide.distance} m at turn ${wheel.revolutions}", Config.currentRide.distance >= getDistanceMeter(wheel.revolutions - 5))
        }
        wheel.rpm = 0
        StubWheel.pump(4000)
        assertEquals(45, wheel.revolutions)
        // After 4000 ms still, the last report has arrived and the distance covers all 45 turns.
        assertEquals(getDistanceMeter(45), Config.currentRide.distance)
    }

    @Test
    fun dailyHistoryKeepsTheLastSevenRidesThatUsedBattery() = runBlocking {
        AppHost.supplyService()
        val dao = AppDatabase.getDatabase(AppHost.app).dailyRideRecordDao()
        dao.getAll().forEach { dao.delete(it) }
        // Day 1 uses 0 %, and every other day uses day+1 %, so the values run 1, 0, 3, 4, … 10.
        for (day in 0..9) dao.insert(DailyRideRecord(timestamp = DateTime().shiftDay(-day).calendarOfDayEnd().timeInMillis, batteryConsumption = if (day == 1) 0 else day + 1))
        // the same day again replaces its row
        dao.insert(DailyRideRecord(timestamp = DateTime().calendarOfDayEnd().timeInMillis, batteryConsumption = 40))

        // Today's 40 replaced its 1, day 1 with 0 % is skipped, and the rest come newest first,
        // stopping at day 7's 8 %.
        assertEquals(listOf(40, 3, 4, 5, 6, 7, 8), dao.loadLastSevenRides().map { it.batteryConsumption })
    }

    @Test
    fun dailyTotalsRollOverAtMidnightAndYesterdayShowsUntilTodayHasData() {
        AppHost.supplyService()
        freshDay()
        Config.dailyRide = DailyRideRecord(timestamp = DateTime().shiftDay(-1).calendarOfDayEnd().timeInMillis, distance = 3000, duration = 600)
        Config.isChargeRemindTriggered = true

        // The stored day is yesterday, so a new record for today starts and the charge flag is
        // cleared.
        EeyoBehavior.readyToGo()

        assertEquals(0, Config.dailyRide.distance)
        assertTrue(DateTime(Config.dailyRide.timestamp).isToday())
        assertFalse(Config.isChargeRemindTriggered)
        // Yesterday's 3000 m still shows while today has no distance, and today's 200 m shows once
        // there is some.
        assertEquals(3000, EeyoBehavior.dailyDistance())
        EeyoBehavior.updateSessionDistance(200)
        assertEquals(200, EeyoBehavior.dailyDistance())
    }

    @Test
    fun rideEndsAfterHalfAnHourStillButNotWhileTheWheelIsOff() {
        AppHost.supplyService()
        freshDay()
        EeyoBehavior.updateSessionDistance(800)
        Config.eeyoWheelOff = false

        // 29 minutes still is below the 30-minute limit, so the ride continues.
        assertFalse(EeyoBehavior.finishForIdle(29 * 60_000L))
        assertEquals(800, Config.currentRide.distance)
        Config.eeyoWheelOff = true
        assertFalse(EeyoBehavior.finishForIdle(60 * 60_000L))
        assertEquals(800, Config.currentRide.distance)
        Config.eeyoWheelOff = false
        // Exactly 30 minutes with the wheel on ends the ride and moves its 800 m into the day.
        assertTrue(EeyoBehavior.finishForIdle(30 * 60_000L))
        assertEquals(0, Config.currentRide.distance)
        assertEquals(800, Config.dailyRide.distance)
    }
}
