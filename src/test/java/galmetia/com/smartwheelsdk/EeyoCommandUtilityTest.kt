/*
 * Robolectric tests of EeyoCommandUtility. Request builders must give the expected bytes, a length
 * byte equal to the frame size and a zero byte sum. parseResponseData must report well-formed
 * replies to the callback as command ids with values, and must not report malformed ones. The
 * callback collects the replies in a list, frame() builds the replies, and the thread passed to
 * each parse is quit after every test.
 */
package galmetia.com.smartwheelsdk

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EeyoCommandUtilityTest {
    /**
     * A single result from onEeyoCommand or onSetEeyoDataValue is wrapped in a one-element array,
     * so all three recording callbacks can be compared alike.
     */
    private val replies = mutableListOf<Pair<Int, IntArray?>>()
    private val callback = object : EeyoCommandCallback() {
        override fun onGetEeyoDataArray(device: BluetoothDevice?, command: Int, result: IntArray?): Boolean {
            replies += command to result
            return true
        }
        override fun onGetErrorCode(device: BluetoothDevice?, data: ByteArray?) = true
        override fun onConnect(device: BluetoothDevice?) = true
        override fun onDisconnect(device: BluetoothDevice?) = true
        override fun onEeyoCommand(device: BluetoothDevice?, command: Int, result: Int, data: ByteArray?, data2: ByteArray?): Boolean {
            replies += command to intArrayOf(result)
            return true
        }
        override fun onSetEeyoDataValue(device: BluetoothDevice?, command: Int, result: Int): Boolean {
            replies += command to intArrayOf(result)
            return true
        }
        override fun onScanStart() {}
        override fun onScanStop() {}
    }
    private val thread = EeyoBleThread(RuntimeEnvironment.getApplication(), "test", callback)
    private val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")

    @After
    fun tearDown() {
        thread.quit()
    }

    /** A wheel's reply: 0x90, command, total length LE, payload, checksum. */
    private fun frame(command: Int, vararg payload: Int): ByteArray {
        // Six header bytes plus the checksum: frame(0xA4, 0, 85) is 9 bytes, 90 A4 09 00 00 00 00
        // 55 and the checksum, and only the low length byte is written.
        val size = 7 + payload.size
        val bytes = ByteArray(size)
        bytes[0] = 0x90.toByte()
        bytes[1] = command.toByte()
        bytes[2] = size.toByte()
        payload.forEachIndexed { i, b -> bytes[6 + i] = b.toByte() }
        bytes[size - 1] = EeyoCommandUtility.calculateChecksum(bytes, 0, size - 1)
        return bytes
    }

    @Test
    fun buildsRequestFrames() {
        assertArrayEquals(byteArrayOf(0x90.toByte(), 0xA3.toByte(), 8, 0, 0, 0, 0, 0xC5.toByte()), EeyoCommandUtility.genCurrentStatus())
        val rtc = EeyoCommandUtility.genSetRTC(0x01020304L)
        assertEquals(0xAA.toByte(), rtc[1])
        assertEquals(rtc.size, rtc[2].toInt())
        // sum() adds signed bytes, yet the low byte of a two's-complement sum is still the sum
        // modulo 256: for the expected status frame, -112 - 93 + 8 - 59 = -256 gives 0.
        assertEquals(0, rtc.sum() and 0xFF)
    }

    @Test
    fun parsesRepliesIntoCommandIdsAndValues() {
        // The assertions follow with no looper step, so each reply must reach the callback during
        // its own call and in call order; in these four frames the expected value is the payload's
        // last byte.
        EeyoCommandUtility.parseResponseData(thread, frame(0xA4, 0, 85), callback, device)
        EeyoCommandUtility.parseResponseData(thread, frame(0xA3, 8, 0x86), callback, device)
        EeyoCommandUtility.parseResponseData(thread, frame(0xB6, 0), callback, device)
        EeyoCommandUtility.parseResponseData(thread, frame(0xA6, 8, 1), callback, device)
        assertEquals(listOf(12001, 11009, 1802, 14510), replies.map { it.first })
        assertArrayEquals(intArrayOf(85), replies[0].second)
        assertArrayEquals(intArrayOf(0x86), replies[1].second)
        assertArrayEquals(intArrayOf(0), replies[2].second)
        assertArrayEquals(intArrayOf(1), replies[3].second)
    }

    @Test
    fun refusesBadChecksumShortFrameAndWrongTag() {
        val bad = frame(0xA4, 0, 85).also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        EeyoCommandUtility.parseResponseData(thread, bad, callback, device)
        // frame(0xA4) is already 7 bytes with no payload byte, and the test expects that frame to
        // be refused.
        EeyoCommandUtility.parseResponseData(thread, frame(0xA4).copyOf(7), callback, device)
        EeyoCommandUtility.parseResponseData(thread, frame(0xA4, 0, 85).also { it[0] = 0x91.toByte() }, callback, device)
        assertTrue(replies.isEmpty())
    }

    @Test
    fun pairingStatusReadsItsBits() {
        assertTrue(PairingStatus.isCertificated(intArrayOf(0x01)))
        assertFalse(PairingStatus.isKeyNotEmpty(intArrayOf(0x05)))
        assertTrue(PairingStatus.isAllowPairing(intArrayOf(0x06)))
    }
}
