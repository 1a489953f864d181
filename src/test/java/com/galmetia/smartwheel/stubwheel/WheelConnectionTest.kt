/*
 * Runs the SDK's EeyoBleThread against a StubWheel under Robolectric and checks one whole session:
 * scan and connect, data reads, the key change and certification exchange, remote control, and a
 * reconnect after the link drops. The callback records each connect and every data or command
 * reply, and await pumps the wheel until a reply for the wanted command appears. await then
 * removes that reply, so a later await for the same command needs a new one.
 */
package com.galmetia.smartwheel.stubwheel

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import galmetia.com.smartwheelsdk.EeyoBleThread
import galmetia.com.smartwheelsdk.EeyoCommandCallback
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.concurrent.CopyOnWriteArrayList

/** The SDK's BLE thread finds, connects to and talks with the stand-in wheel. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WheelConnectionTest {
    /**
     * Data-array replies fill ints with status 0; command replies fill status and the two byte
     * arrays.
     */
    private class Reply(val cmd: Int, val status: Int, val ints: IntArray?, val data: ByteArray?, val data2: ByteArray?)

    /**
     * The list and the volatile counter are written from the callback and read by the test's
     * polling; copy-on-write lets the test scan the list while replies are added.
     */
    private val replies = CopyOnWriteArrayList<Reply>()
    @Volatile private var connects = 0
    private val callback = object : EeyoCommandCallback() {
        override fun onGetEeyoDataArray(device: BluetoothDevice?, command: Int, result: IntArray?): Boolean {
            replies += Reply(command, 0, result, null, null); return false
        }
        override fun onGetErrorCode(device: BluetoothDevice?, data: ByteArray?) = false
        override fun onConnect(device: BluetoothDevice?): Boolean { connects++; return false }
        override fun onDisconnect(device: BluetoothDevice?) = false
        override fun onEeyoCommand(device: BluetoothDevice?, command: Int, result: Int, data: ByteArray?, data2: ByteArray?): Boolean {
            replies += Reply(command, result, null, data, data2); return false
        }
        override fun onSetEeyoDataValue(device: BluetoothDevice?, command: Int, result: Int) = false
        override fun onScanStart() {}
        override fun onScanStop() {}
    }
    private val key = StubWheelKeys.hexToBytes("31c701f5906fb69d3fc8b7f968006812259af7fb5c70c53ac53b9dbe5ecf7b42")
    private lateinit var wheel: StubWheel
    private lateinit var ble: EeyoBleThread

    private fun await(cmd: Int): Reply {
        var r: Reply? = null
        // The lambda stores the match in r as a side effect, so the reply found by the last poll
        // is the one removed and returned; on timeout assertTrue fails before r!! is reached.
        assertTrue("no reply $cmd", StubWheel.pumpUntil(5000) { r = replies.firstOrNull { it.cmd == cmd }; r != null })
        replies.remove(r)
        return r!!
    }

    @After
    fun tearDown() {
        ble.release()
        wheel.shutdown()
    }

    @Test
    fun scanConnectCertifyUnlockReconnect() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        wheel = StubWheel("SWA000116", "b843e25d49a74d6c442e8c06f21fcf0a", key, genericName = true)
        wheel.advertise()
        ble = EeyoBleThread(RuntimeEnvironment.getApplication(), "ble", callback)
        ble.initialBleScan("SWA000116")
        // Scanning for the wheel's name must produce exactly one onConnect within 10000 ms.
        assertTrue(StubWheel.pumpUntil(10000) { connects == 1 })

        ble.doGetEeyoData(11009)
        assertEquals(0x04, await(11009).ints!![0])
        ble.doGetEeyoData(11002)
        assertArrayEquals(intArrayOf(1, 0, 1, 2, 3, 1, 0, 34, 0), await(11002).ints)

        // key change (what the server's exchangeTempKey hands the app), then certification
        ble.doEeyoCommand(1801, null)
        val randoms = await(1801)
        // 1802 is sent the value cipherText2 computes from the key and the two arrays of the 1801
        // reply, so it needs that reply first; status 0 is expected.
        ble.doEeyoCommand(1802, StubWheelKeys.cipherText2(key, randoms.data!!, randoms.data2!!))
        assertEquals(0, await(1802).status)
        // The key itself goes with 1803 and no reply is awaited for it. 1005 is answered under
        // command 1006, and 1002 under 11001, whose data must be UNLOCKED followed by 1.
        ble.doEeyoCommand(1803, key)
        ble.doRemoteControl(1005)
        assertEquals(0, await(1006).status)
        ble.doRemoteControl(1002)
        assertArrayEquals(byteArrayOf(StubWheel.UNLOCKED.toByte(), 1), await(11001).data)

        // the link is lost: the SDK scans again and reconnects
        wheel.drop()
        // The counter reaching 2 shows the SDK reconnected without a second initialBleScan call;
        // after that, 11009's first value must be 0x06, where it was 0x04 before.
        assertTrue(StubWheel.pumpUntil(10000) { connects == 2 })
        ble.doGetEeyoData(11009)
        assertEquals(0x06, await(11009).ints!![0])
    }
}
