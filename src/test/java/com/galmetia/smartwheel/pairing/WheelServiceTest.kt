/*
 * Exercises the wheel service and the connection through the stubs: the Bluetooth link, the key
 * change, certification, lock commands and the adapter state. ownerConnected() supplies the
 * service, starts the server and leaves a signed-in owner whose StubWheel is nearby. Each test
 * then launches the activity and waits until wheel.certificated is true, before checking the
 * wheel's state, SwxServBinder's flags and Config. frames() counts what the wheel received for a
 * given command byte.
 */
package com.galmetia.smartwheel.pairing

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import com.galmetia.smartwheel.AppHost
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.helper.EeyoFormula
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.service.DataCollectionMgr
import com.galmetia.smartwheel.service.SwxServBinder
import com.galmetia.smartwheel.stubserver.StubServer
import com.galmetia.smartwheel.stubwheel.StubWheel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

/** The app's SwxService, bound through its AIDL interface, with the stand-in wheel. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class WheelServiceTest {
    private lateinit var server: StubServer
    private var service: com.galmetia.smartwheel.service.SwxService? = null
    private lateinit var wheel: StubWheel

    /** Frames of one command the wheel received. */
    private fun frames(cmd: Int) = wheel.received.count { (it[1].toInt() and 0xFF) == cmd }

    private fun ownerConnected() {
        service = AppHost.supplyService()
        server = AppHost.startServer()
        wheel = AppHost.signedInWithWheel(server)
    }

    @After
    fun tearDown() {
        service?.onDestroy()
        wheel.shutdown()
        server.stop()
    }

    @Test
    fun connectsChangesKeyCertifiesAndFillsTheDashboard() {
        ownerConnected()
        val activity = AppHost.launch().get()
        assertTrue("certified", StubWheel.pumpUntil(30000) { wheel.certificated })
        assertTrue(wheel.keySet)
        // One change-key result of 1 is stored under the wheel's BLE name.
        assertEquals(1, Config.getChangeKeyResult(wheel.bleName))
        val battery = String.format("%d%%", EeyoFormula.calculateBattery(wheel.battery))
        assertTrue(StubWheel.pumpUntil(10000) {
            activity.findViewById<android.widget.TextView>(R.id.textBatteryLevel)?.text?.toString() == battery
        })
        assertEquals("mainPage", AppHost.destination(activity))
        // This is the firmware version that the wheel reports, as stored in Config.
        assertEquals("1.2.3", Config.ecuFWVersion)
        assertTrue(SwxServBinder.isBleConnected() && SwxServBinder.isCertification())
    }

    @Test
    fun reconnectsAfterTheWheelDropsWithoutASecondKeyChange() {
        ownerConnected()
        AppHost.launch()
        assertTrue(StubWheel.pumpUntil(30000) { wheel.certificated })
        wheel.drop()
        // The test waits for certification to be lost first, because otherwise the following wait
        // could pass on the state from before the drop.
        assertTrue(StubWheel.pumpUntil(5000) { !SwxServBinder.isCertification() })
        assertTrue("certified again", StubWheel.pumpUntil(30000) { wheel.certificated })
        // Exactly one frame with command 0xB6 is counted across both connections.
        assertEquals(1, frames(0xB6))
    }

    @Test
    fun unlockAndLockComeBackThroughTheLockStatus() {
        ownerConnected()
        AppHost.launch()
        assertTrue(StubWheel.pumpUntil(30000) { wheel.certificated })
        StubWheel.pump(2000)   // the query sequence and the settings sent on connecting
        SwxServBinder.doWheelOn()
        assertTrue("unlocked", StubWheel.pumpUntil(5000) { wheel.lock == StubWheel.UNLOCKED && DataCollectionMgr.isUnlock })
        SwxServBinder.doWheelOff()
        assertTrue("locked", StubWheel.pumpUntil(5000) { wheel.lock == StubWheel.LOCKED && !DataCollectionMgr.isUnlock })
    }

    @Test
    fun bluetoothOffReleasesAndOnRescans() {
        ownerConnected()
        AppHost.launch()
        assertTrue(StubWheel.pumpUntil(30000) { wheel.certificated })
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // Turns the shadow adapter off and sends the state-change broadcast by hand.
        org.robolectric.Shadows.shadowOf(adapter).setEnabled(false)
        AppHost.app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF))
        assertTrue(StubWheel.pumpUntil(5000) { !wheel.isConnected })
        assertFalse(SwxServBinder.isBleConnected())
        org.robolectric.Shadows.shadowOf(adapter).setEnabled(true)
        AppHost.app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        assertTrue("certified again", StubWheel.pumpUntil(30000) { wheel.certificated })
    }

    @Test
    fun certificationFailureLeadsToOneKeyChange() {
        ownerConnected()
        // A key the app stored for this wheel earlier, which the wheel no longer takes.
        wheel.keySet = true
        Config.setChangeKeyResult(wheel.bleName, 1)
        Config.setChangeKeyDeviceKey(wheel.bleName, "00".repeat(48))
        AppHost.launch()
        assertTrue(StubWheel.pumpUntil(30000) { wheel.certificated })
        // After the stored key fails, exactly one 0xB6 frame is sent, and at least two 0xA2 frames
        // arrive.
        assertEquals(1, frames(0xB6))
        assertTrue(frames(0xA2) >= 2)
    }
}
