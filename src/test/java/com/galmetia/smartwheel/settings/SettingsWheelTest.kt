/*
 * Drives the settings screens of a launched RootActivity and checks that each choice reaches the
 * StubWheel and, once the page is left, the server's copy of the owner's settings. Every test
 * calls openSettings first, which supplies the service, builds the owner's wheel, starts the
 * StubServer, runs an optional prepare step, signs in, launches, waits for certification and then
 * navigates to settingsPage. The SettingsHost helpers click rows, press back, confirm dialogs and
 * read the current destination. StubWheel.pump and pumpUntil advance time so BLE traffic and UI
 * work run between steps, and tearDown shuts down the wheel and stops the server after each test.
 */
package com.galmetia.smartwheel.settings

import android.view.View
import android.widget.CheckBox
import android.widget.ListView
import com.galmetia.smartwheel.AppHost
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.RootActivity
import com.galmetia.smartwheel.data.enums.AutoLock
import com.galmetia.smartwheel.data.enums.UsingRegion
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.settings.SettingsHost.back
import com.galmetia.smartwheel.settings.SettingsHost.clickRow
import com.galmetia.smartwheel.settings.SettingsHost.confirm
import com.galmetia.smartwheel.settings.SettingsHost.destination
import com.galmetia.smartwheel.settings.SettingsHost.go
import com.galmetia.smartwheel.settings.SettingsHost.row
import com.galmetia.smartwheel.settings.SettingsHost.rowTexts
import com.galmetia.smartwheel.stubserver.StubServer
import com.galmetia.smartwheel.stubwheel.StubWheel
import com.galmetia.smartwheel.ui.control.DrawTextView
import org.joda.time.DateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

/** The settings pages that reach the wheel: the owner signed in, its wheel SWA000207 connected. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class SettingsWheelTest {
    /**
     * All three are assigned only by openSettings, and tearDown reads wheel and server, so every
     * test must call openSettings before anything else.
     */
    private lateinit var server: StubServer
    private lateinit var wheel: StubWheel
    private lateinit var activity: RootActivity
    /**
     * Each read goes through server.user(OWNER) again, so an assertion sees what the server holds
     * at that moment, for example after back(activity) has left a page.
     */
    private val settings: StubServer.Settings get() = server.user(SettingsHost.OWNER).settings

    /** The owner on the dashboard, the wheel certified, opens the settings menu. */
    private fun openSettings(prepare: () -> Unit = {}) {
        AppHost.supplyService()
        wheel = SettingsHost.ownerWheel()
        server = AppHost.startServer()
        // prepare runs after the wheel and server exist but before sign-in and launch, so it can
        // change the wheel before the app connects, as the older-firmware test does with
        // firmwareVersion.
        prepare()
        SettingsHost.signInOwner()
        activity = AppHost.launch(millis = 3000).get()
        // Certification gets up to 20000 ms of pumping; the failure message names the destination
        // the app was stuck on.
        assertTrue("not certified; on ${destination(activity)}", StubWheel.pumpUntil(20000) { wheel.certificated })
        // A further 3000 ms lets the traffic that follows certification settle, such as the
        // owner's auto-lock setting that the auto power-off test reads right after opening.
        StubWheel.pump(3000)
        go(activity, R.id.action_main_to_settings)
        assertEquals("settingsPage", destination(activity))
    }

    private fun s(id: Int) = activity.getString(id)

    @After
    fun tearDown() {
        wheel.shutdown()
        server.stop()
    }

    @Test
    fun lockAfterPowerOffReachesTheWheelAndTheServer() {
        openSettings()
        clickRow(activity, R.string.setting_power_off_option)
        // Lock starts enabled, so a single click on the lock row turns it off: the wheel must
        // record lockerDisabled == 1 within 3000 ms and Config follows.
        assertTrue(Config.isLockEnable)
        clickRow(activity, R.string.settings_lock_after_power_off)
        assertTrue(StubWheel.pumpUntil(3000) { wheel.lockerDisabled == 1 })
        assertFalse(Config.isLockEnable)
        back(activity)
        // settings.lockOption is read after back(activity), the point at which the test expects
        // the server to hold false.
        assertFalse(settings.lockOption)
    }

    @Test
    fun autoPowerOffSendsEachOptionInSeconds() {
        openSettings()
        // the owner's setting (never) was sent on connecting, as 0 seconds
        assertEquals(AutoLock.NEVER, Config.autoLockMode)
        assertEquals(0, wheel.autoLockSeconds)
        clickRow(activity, R.string.setting_power_off_option)
        mapOf(AutoLock.NEVER to 0, AutoLock.FIVE_MINUTES to 300, AutoLock.TEN_MINUTES to 600, AutoLock.FIFTEEN_MINUTES to 900)
            .forEach { (option, seconds) ->
                clickRow(activity, R.string.settings_auto_off)
                assertEquals("autoOffPage", destination(activity))
                // Resetting to -1, a value no option maps to, makes the wait below see a fresh
                // send and not the value left from the previous round; without it NEVER would pass
                // at once, since 0 was already sent on connecting.
                wheel.autoLockSeconds = -1
                // NEVER has its own label, while the other options format
                // settings_auto_lock_period with option.minute, so each row is found by the exact
                // text the page shows.
                clickRow(activity, if (option == AutoLock.NEVER) s(R.string.settings_auto_lock_never)
                    else activity.getString(R.string.settings_auto_lock_period, option.minute))
                back(activity)
                // The wait comes after back(activity), so the value may be sent on choosing or on
                // leaving the auto-off page; either passes.
                assertTrue("$option", StubWheel.pumpUntil(3000) { wheel.autoLockSeconds == seconds })
            }
        back(activity)
        // Map iteration keeps insertion order, so FIFTEEN_MINUTES is the last choice, and after
        // leaving the power-option page the server must hold its minute count.
        assertEquals(AutoLock.FIFTEEN_MINUTES.minute, settings.autoLock)
    }

    @Test
    fun regionDisclaimerThenEachRegionsSpeedLimitReachesTheWheel() {
        openSettings()
        clickRow(activity, R.string.settings_using_region)
        // the speed limits the wheel was sent (0xA6 [8, limit]) since frame [from]
        fun limitsSent(from: Int) = wheel.received.drop(from).filter { (it[1].toInt() and 0xFF) == 0xA6 && it[6].toInt() == 8 }.map { it[7].toInt() }
        listOf(UsingRegion.TW, UsingRegion.EU, UsingRegion.JP, UsingRegion.OTHER, UsingRegion.US).forEach { region ->
            val previous = Config.usingRegion
            clickRow(activity, region.nameId)
            assertNotNull(SettingsHost.dialog(activity))
            // Clicking a region only opens the disclaimer dialog: Config.usingRegion must keep the
            // previous value until confirm.
            assertEquals(previous, Config.usingRegion)
            // Counting frames from here keeps limits sent for earlier regions from matching, and
            // lastOrNull takes the newest limit, which must equal this region's limit value.
            val from = wheel.received.size
            confirm(activity)
            assertTrue("$region", StubWheel.pumpUntil(3000) { limitsSent(from).lastOrNull() == region.limit.value })
        }
        // The loop ends on US, so JP is chosen and confirmed once more; after back, the server's
        // usingRegion and the fourth menu row (index 3) must both show JP.
        clickRow(activity, UsingRegion.JP.nameId)
        confirm(activity)
        back(activity)
        assertEquals(UsingRegion.JP.region, settings.usingRegion)
        assertTrue(rowTexts(activity)[3].contains(s(UsingRegion.JP.localeId)))
    }

    @Test
    fun motorVolumeReachesTheWheel() {
        openSettings()
        clickRow(activity, R.string.settings_wheel_info)
        clickRow(activity, R.string.Settings_wheel_info_motor_volume)
        assertEquals("motorVolumePage", destination(activity))
        clickRow(activity, R.string.settings_wheel_info_motor_volume_mute)
        back(activity)
        // Mute is expected to reach the wheel as pwmFrequency == 1 within 3000 ms of leaving the
        // motor volume page.
        assertTrue(StubWheel.pumpUntil(3000) { wheel.pwmFrequency == 1 })
    }

    @Test
    fun wheelInfoShowsTheWheelAndMarksAFirmwareUpdate() {
        openSettings()
        clickRow(activity, R.string.settings_wheel_info, 3000)
        val texts = rowTexts(activity).flatten()
        // Flattening the row texts means the check does not depend on which row holds the wheel
        // name, the version 1.2.3 or today's date in yyyy-MM-dd from Joda's DateTime.now(); the
        // failure message prints every text.
        assertTrue(texts.toString(), texts.containsAll(listOf("SWA000207", "1.2.3", DateTime.now().toString("yyyy-MM-dd"))))
        val firmware = row(activity, "1.2.3")
        assertEquals(View.VISIBLE, firmware.findViewById<View>(R.id.text_update_indicator).visibility)
        firmware.performClick()
        // Pumping 1000 ms after the click lets navigation to the release note page complete before
        // the destination is read.
        StubWheel.pump(1000)
        assertEquals("fotaReleaseNotePage", destination(activity))
    }

    @Test
    fun olderFirmwareHasNoLockOptionNorMotorVolumeButStillShowsTheUpdate() {
        openSettings { wheel.firmwareVersion = intArrayOf(0, 1, 1, 0) }
        // The firmware set in prepare, parts 0, 1, 1, 0, must give fwVersionNumber 110.
        assertEquals(110, Config.fwVersionNumber)
        clickRow(activity, R.string.setting_power_off_option)
        // The first text of each row is compared with a one-element list, so with this firmware
        // the power-option page must show the auto-off row and no lock row.
        assertEquals(listOf(s(R.string.settings_auto_off)), rowTexts(activity).map { it.first() })
        back(activity)
        clickRow(activity, R.string.settings_wheel_info, 3000)
        // Here the wheel information page has 4 rows, and the 1.1.0 firmware row still carries the
        // update indicator.
        assertEquals(4, SettingsHost.rowCount(activity))
        assertEquals(View.VISIBLE, row(activity, "1.1.0").findViewById<View>(R.id.text_update_indicator).visibility)
    }

    @Test
    fun deactivateUnpairsAndGoesOnWithoutAWheel() {
        openSettings()
        clickRow(activity, R.string.settings_wheel_info, 3000)
        clickRow(activity, R.string.settings_wheel_info_deactivate)
        assertEquals("confirmUnpairPage", destination(activity))
        activity.findViewById<View>(R.id.btn_unpair_confirm).performClick()
        assertTrue(StubWheel.pumpUntil(5000) { destination(activity) == "unpairSuccessPage" })
        // Unpairing must clear the owner in the server's record for the wheel's GUID before the
        // success button is pressed.
        assertNull(server.wheel("0380730a6537cb10005bc6ddc5d57739").owner)
        activity.findViewById<View>(R.id.btn_unpair_success).performClick()
        StubWheel.pump(2000)
        assertEquals("mainPage", destination(activity))
        assertNull(Config.currentWheel)

        // without a wheel the menu's wheel information row cannot be pressed
        go(activity, R.id.action_main_to_settings)
        clickRow(activity, R.string.settings_wheel_info)
        assertEquals("settingsPage", destination(activity))
        assertFalse(row(activity, s(R.string.settings_wheel_info)).isEnabled)
    }

    @Test
    fun debugConsoleTogglesAndCommandList() {
        openSettings()
        go(activity, R.id.action_settings_to_debug)
        assertEquals("debugPage", destination(activity))
        val fota = activity.findViewById<CheckBox>(R.id.always_fota_update)
        val before = Config.alwaysFotaUpdate
        fota.performClick()
        // The box toggles from whatever Config held, so the check compares with the negation of
        // before rather than a fixed value.
        assertEquals(!before, Config.alwaysFotaUpdate)
        activity.findViewById<CheckBox>(R.id.enable_dashboard_statistics).performClick()
        // The statistics box is checked by agreement: Config must match the box's isChecked after
        // the click, whichever way the click turned it.
        assertEquals(activity.findViewById<CheckBox>(R.id.enable_dashboard_statistics).isChecked, Config.enableDashboardState)

        val list = activity.findViewById<ListView>(R.id.list_view_ble_cmd)
        val screen = activity.findViewById<DrawTextView>(R.id.draw_text_view)
        fun command(name: String) {
            // Commands are found by their item text, and first() throws NoSuchElementException
            // when no item has that name; performItemClick with a null view calls the list's item
            // click listener, and 2000 ms of pumping lets the wheel's reply come back and be
            // drawn.
            val position = (0 until list.adapter.count).first { list.adapter.getItem(it) == name }
            list.performItemClick(null, position, 0)
            StubWheel.pump(2000)
        }
        // frames marks how many frames the wheel had received before these commands, so the 0xA5
        // check looks only at frames sent since.
        val frames = wheel.received.size
        command("Get Wheel Data")
        assertTrue(screen.texts.toString(), screen.texts.any { it.contains("fw_version:") })
        command("Get Motor")
        assertTrue(screen.texts.toString(), screen.texts.any { it.contains("motor_rpm:") })
        assertTrue(wheel.received.drop(frames).any { (it[1].toInt() and 0xFF) == 0xA5 })
    }
}
