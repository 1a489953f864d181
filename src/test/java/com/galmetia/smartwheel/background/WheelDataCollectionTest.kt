/*
 * Drives the app against a StubServer and a StubWheel under Robolectric to check that riding data
 * leaves the phone and that data from the debug console reaches the wheel. Each test first calls
 * connected(), which supplies the service, starts the server, goes on Wi-Fi, signs in with a
 * wheel, launches the app and then waits for certification. tearDown stops only the wheel and
 * server that were actually created. The Room retry is observed through storedBatches(), which
 * counts the stored rows off the main thread.
 */
package com.galmetia.smartwheel.background

import com.galmetia.smartwheel.AppHost
import com.galmetia.smartwheel.service.DataCollectionMgr
import com.galmetia.smartwheel.service.SwxServBinder
import com.galmetia.smartwheel.stubserver.StubServer
import com.galmetia.smartwheel.stubwheel.StubWheel
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import kotlin.concurrent.thread

/** Data collection to the server (riding status, riding log, the Room retry); data transfer (ML0) from the debug console. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class WheelDataCollectionTest {

    private lateinit var server: StubServer
    private lateinit var wheel: StubWheel

    /** The owner (riding data consent given) on Wi-Fi, with the wheel connected and certified. */
    private fun connected() {
        AppHost.supplyService()
        server = AppHost.startServer()
        AppHost.onWifi()
        wheel = AppHost.signedInWithWheel(server)
        AppHost.launch()
        assertTrue(StubWheel.pumpUntil(20000) { wheel.certificated })
    }

    /** Batches waiting in the Room table local_riding_log (Room is not read on the main thread). */
    private fun storedBatches(): Int {
        var count = 0
        // The query runs on a separate thread, and join() waits for it to finish, so the count
        // written on that thread is visible when it is returned.
        thread { count = DataCollectionMgr.dao.getDatabaseRowCount() }.join()
        return count
    }

    @After
    fun tearDown() {
        if (::wheel.isInitialized) wheel.shutdown()
        if (::server.isInitialized) server.stop()
    }

    @Test
    fun ridingStatusWhileConnectedAndRidingLogWhileUnlockedReachTheServer() {
        connected()
        assertTrue("riding status", StubWheel.pumpUntil(40000) { server.ridingStatuses.isNotEmpty() })
        // The first row of the first riding status must carry the wheel's battery level as
        // ecuBatteryLevel.
        assertEquals(wheel.battery, server.ridingStatuses.first().rows.first()["ecuBatteryLevel"]!!.asInt)
        SwxServBinder.doWheelOn()
        assertTrue("riding log", StubWheel.pumpUntil(40000) { server.ridingLogs.isNotEmpty() })
        assertTrue(server.ridingLogs.first().rows.isNotEmpty())
    }

    @Test
    fun aBatchTheServerCannotTakeWaitsInRoomUntilItIsSent() {
        connected()
        // While the server refuses, the log recorded after the wheel is turned on has to be kept
        // in Room instead of being sent.
        server.unavailable = true
        SwxServBinder.doWheelOn()
        assertTrue("stored", StubWheel.pumpUntil(30000) { storedBatches() > 0 })
        server.unavailable = false
        // Once the server accepts again and the wheel is turned off, the stored rows must drain to
        // zero and the server must hold a riding log.
        SwxServBinder.doWheelOff()
        assertTrue("sent from Room", StubWheel.pumpUntil(60000) { storedBatches() == 0 })
        assertTrue(server.ridingLogs.isNotEmpty())
    }

    @Test
    fun debugConsoleTransfersML0ToTheWheel() {
        connected()
        // Each byte is its index modulo 251; for example, byte 300 holds 49.
        val data = ByteArray(5000) { (it % 251).toByte() }   // 79 packets: more than one batch of 64
        SwxServBinder.doDataTransferML0(data)
        assertTrue(StubWheel.pumpUntil(20000) { wheel.dataTransfers.isNotEmpty() })
        // The first two bytes of the received transfer are skipped, and bytes 2 through 5001 must
        // equal the data that was sent.
        assertArrayEquals(data, wheel.dataTransfers.first().copyOfRange(2, 2 + 5000))
    }
}
