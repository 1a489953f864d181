/*
 * Follows a firmware update through its pages against the StubServer and StubWheel. releaseNote()
 * launches a signed-in owner, fetches the latest firmware through FotaRepository, stores an
 * earlier failure reason in Config and opens the release note. failsWith() waits for the page to
 * come back there, expects the reason's text in a dialog and expects Config's reason to be back at
 * NONE. Each test steers the upload through the StubWheel's fields (a missed block, a held reply,
 * a lost link, a charger) and checks what the wheel received.
 */
package com.galmetia.smartwheel.fota

import android.bluetooth.BluetoothAdapter
import android.os.Looper
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.data.enums.FotaFailedReason
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.repository.FotaRepository
import com.galmetia.smartwheel.service.SwxServBinder
import com.galmetia.smartwheel.stubwheel.StubWheel
import com.galmetia.smartwheel.ui.MainPageDirections
import com.galmetia.smartwheel.webapi.RetrofitClient
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import java.time.Duration

/** The release note, the upload to the wheel, the success page; the failures the page handles. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class FirmwareUpdateTest {
    private lateinit var owner: SignedInOwner

    @After
    fun tearDown() {
        if (::owner.isInitialized) owner.close()
    }

    /** On the release note page of the server's latest firmware, with [reason] left by an earlier attempt. */
    private fun releaseNote(reason: FotaFailedReason = FotaFailedReason.NONE) {
        owner = SignedInOwner().launch()
        // runBlocking makes the check finish before the release note is opened.
        runBlocking { FotaRepository(RetrofitClient.service).checkFotaUpdate() }
        Config.fotaFailedReason = reason
        owner.navigate(MainPageDirections.actionMainToFotaReleaseNote(false))
        assertEquals("fotaReleaseNotePage", owner.page())
    }

    /** Starts the update; the page goes back to the release note on a failure, which shows the reason once. */
    private fun failsWith(reason: FotaFailedReason, within: Long = 20000) {
        assertTrue(owner.page(), StubWheel.pumpUntil(within) { owner.page() == "fotaReleaseNotePage" })
        assertTrue(owner.dialogTexts().toString(), owner.dialogTexts().contains(owner.activity.getString(reason.resId)))
        assertEquals(FotaFailedReason.NONE, Config.fotaFailedReason)
    }

    @Test
    fun releaseNoteThenUploadThenSuccessAfterTheWheelReboots() {
        releaseNote(FotaFailedReason.LOW_BATTERY)
        // The notes and version 1.2.4 come from the server's latest firmware, and the LOW_BATTERY
        // reason set before opening is shown once and then cleared.
        val texts = owner.texts()
        assertTrue(texts.toString(), texts.contains("Longer range in eco mode; faster reconnect."))
        assertTrue(texts.toString(), texts.contains(owner.activity.getString(R.string.fota_version_prefix, "1.2.4")))
        assertTrue(owner.dialogTexts().contains(owner.activity.getString(FotaFailedReason.LOW_BATTERY.resId)))
        assertEquals(FotaFailedReason.NONE, Config.fotaFailedReason)
        owner.clickDialog(R.id.button_negative)

        owner.click(R.id.btn_fota_update)
        assertEquals("fotaUploadingPage", owner.page())
        var progress = ""
        assertTrue(StubWheel.pumpUntil(30000) {
            // Records the first progress text that is neither empty nor 0%, which proves progress
            // was shown before the image was complete.
            owner.activity.findViewById<android.widget.TextView?>(R.id.text_fota_upload_progress_value)?.text?.toString()?.let { if (it != "0%" && it.isNotEmpty()) progress = progress.ifEmpty { it } }
            owner.wheel.fotaImage != null
        })
        // Once the image is complete, the wheel's power must read 0.
        assertEquals(0, owner.wheel.power)
        assertTrue("progress shown: $progress", progress.isNotEmpty())
        assertTrue(owner.page(), StubWheel.pumpUntil(20000) { owner.page() == "fotaSuccessPage" })
        // The whole 8192-byte image must have arrived, and the version must then read 0, 1, 2, 4.
        assertEquals(8192, owner.wheel.fotaImage!!.size)
        assertArrayEquals(intArrayOf(0, 1, 2, 4), owner.wheel.firmwareVersion)
    }

    @Test
    fun aBlockTheWheelMissedIsSentAgain() {
        releaseNote()
        // Block 70 is missed once, and afterwards the wheel's field must read -1.
        owner.wheel.fotaMissBlock = 70
        owner.click(R.id.btn_fota_update)
        assertTrue(StubWheel.pumpUntil(30000) { owner.wheel.fotaImage != null })
        assertTrue(owner.page(), StubWheel.pumpUntil(20000) { owner.page() == "fotaSuccessPage" })
        assertEquals(-1, owner.wheel.fotaMissBlock)
        // Frames with second byte 0xBC whose bytes 6 and 7 give block 70 must number exactly two:
        // the first send and the resend.
        assertEquals(2, owner.wheel.received.count { it[1] == 0xBC.toByte() && it[6] == 70.toByte() && it[7] == 0.toByte() })
        assertArrayEquals(intArrayOf(0, 1, 2, 4), owner.wheel.firmwareVersion)
    }

    @Test
    fun aChargingWheelIsNotUpdatedAndAChargerPluggedInStopsTheUpload() {
        releaseNote()
        owner.wheel.charging = 1
        SwxServBinder.getBatteryData()   // as the dashboard asks each time its view is made
        StubWheel.pump(3000)
        owner.click(R.id.btn_fota_update)
        // With the wheel charging, the update must fail before any image is stored.
        failsWith(FotaFailedReason.CHARGING)
        assertNull(owner.wheel.fotaImage)
        owner.clickDialog(R.id.button_negative)
        // unplugged, then plugged in while the wheel holds back its answer to the first 64 blocks
        owner.wheel.charging = 0
        SwxServBinder.getBatteryData()
        StubWheel.pump(3000)
        // Counting from 0, block 63 is the last of the first 64.
        owner.wheel.fotaHoldAtBlock = 63
        owner.click(R.id.btn_fota_update)
        assertTrue(StubWheel.pumpUntil(30000) { owner.wheel.fotaHeldReply != null })
        owner.wheel.charging = 1
        SwxServBinder.getBatteryData()
        failsWith(FotaFailedReason.CHARGING)
        // Running the held reply after the failure must not resume the upload, so no image is
        // stored.
        owner.wheel.fotaHeldReply!!()   // the late answer finds no upload to go on with
        StubWheel.pump(3000)
        assertNull(owner.wheel.fotaImage)
    }

    @Test
    fun aLostConnectionDuringTheUploadFails() {
        releaseNote()
        owner.wheel.stopAdvertising()
        // Advertising stops and the link is cut at block 63, so the update must fail with
        // NO_CONNECTION and no image.
        owner.wheel.fotaLinkLostAtBlock = 63
        owner.click(R.id.btn_fota_update)
        failsWith(FotaFailedReason.NO_CONNECTION)
        assertNull(owner.wheel.fotaImage)
    }

    @Test
    fun aRefusedValidationEndsInTheNoResponseTimeout() {
        releaseNote()
        // The server's device key for this wheel is replaced before the update starts.
        owner.server.wheel("0380730a6537cb10005bc6ddc5d57739").deviceKey = "00".repeat(32)
        owner.click(R.id.btn_fota_update)
        assertTrue(StubWheel.pumpUntil(20000) { owner.wheel.received.any { it[1] == 0xBB.toByte() } })
        StubWheel.pump(1000)
        // A frame with second byte 0xBB reaches the wheel but no 0xBC frame follows; if it does,
        // the message lists each frame's second byte in hex with its size.
        assertFalse(owner.wheel.received.map { "%02X:%d".format(it[1], it.size) }.toString(), owner.wheel.received.any { it[1] == 0xBC.toByte() })
        assertEquals("fotaUploadingPage", owner.page())
        // 31 seconds of main looper time must end the wait with NO_RESPONSE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        failsWith(FotaFailedReason.NO_RESPONSE)
    }

    @Test
    fun bluetoothOffFailsTheUpdate() {
        releaseNote()
        owner.find<android.view.View>(R.id.btn_fota_update).performClick()
        // Bluetooth is disabled on the shadow adapter, and the turning-off and off broadcasts are
        // sent in that order, which must fail the update with NO_CONNECTION.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        for (state in listOf(BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF)) {
            owner.activity.sendBroadcast(android.content.Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
        }
        failsWith(FotaFailedReason.NO_CONNECTION)
    }
}
