/*
 * Checks the dashboard of a signed-in owner against a StubWheel and StubServer, with the web
 * page's part played by the test. The RecordingWebView shadow records every script the app
 * evaluates, and page returns the JavaScript interface object that the page's controls would call.
 * dashboard() builds the state in a fixed order: service, server, Wi-Fi, an empty update dialog
 * queue, auto unlock off, and sign-in with the wheel. It then runs the test's before block, clears
 * the recorded scripts, launches, and waits for certification and the mainPage destination.
 * Helpers find views by id or by exact text, and tearDown takes things down in a fixed order.
 */
package com.galmetia.smartwheel.dashboard

import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.os.Vibrator
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.galmetia.smartble.BluetoothHandler
import com.galmetia.smartwheel.AppHost
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.RootActivity
import com.galmetia.smartwheel.data.enums.DashboardOption
import com.galmetia.smartwheel.data.enums.MotorMode
import com.galmetia.smartwheel.data.enums.UsingRegion
import com.galmetia.smartwheel.helper.TextToSpeechManager
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.service.SwxServBinder
import com.galmetia.smartwheel.service.SwxService
import com.galmetia.smartwheel.stubserver.StubServer
import com.galmetia.smartwheel.stubwheel.StubWheel
import com.galmetia.smartwheel.ui.DeepLinkAppWidgetProvider
import com.galmetia.smartwheel.ui.MainPage
import com.galmetia.smartwheel.ui.UpdateDialogQueue
import com.galmetia.smartwheel.ui.WebViewCallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.Config as RoboConfig

/** The dashboard (MainPage) of a signed-in user with the stand-in wheel, its web page played by the test. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@RoboConfig(shadows = [RecordingWebView::class])
class DashboardTest {
    private lateinit var server: StubServer
    private lateinit var service: SwxService
    private lateinit var wheel: StubWheel
    private lateinit var controller: ActivityController<RootActivity>
    private val activity get() = controller.get()
    /**
     * scripts is the shadow's companion list, so it is shared by every WebView and outlives a
     * single launch; dashboard() clears it just before launching.
     */
    private val scripts = RecordingWebView.scripts

    /** Signs in, launches; the page finishes loading (as the WebView would report it). */
    private fun dashboard(intent: Intent? = null, before: () -> Unit = {}) {
        service = AppHost.supplyService()
        server = AppHost.startServer()
        AppHost.onWifi()
        // Empties the update dialog queue before launching, so any update dialog a test sees was
        // raised by this launch.
        while (UpdateDialogQueue.size() > 0) UpdateDialogQueue.remove()
        MainPage.sAutoUnlock = false
        wheel = AppHost.signedInWithWheel(server)
        // before runs after sign-in but before launch, so whatever it sets is in place when the
        // dashboard first draws; for example, chargingWheel sets the wheel's charging to 1 here.
        before()
        scripts.clear()
        controller = AppHost.launch(intent)
        // The result of this wait is not asserted here; each test asserts its own conditions
        // afterwards.
        StubWheel.pumpUntil(20000) { wheel.certificated && AppHost.destination(activity) == "mainPage" }
        StubWheel.pump(2000)
    }

    /** The page's side of WebViewInterface: what its controls call. */
    private val page get() = shadowOf(activity.findViewById<WebView>(R.id.web_view)).getJavascriptInterface("WebViewInterface") as WebViewCallback

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun visible(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
    private fun dialog() = activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().lastOrNull()
    /**
     * Searches the view tree depth first for a TextView whose text equals the given text exactly.
     * It returns the first match in child order, or null when no view matches.
     */
    private fun find(v: View, text: String): View? = when {
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { find(v.getChildAt(it), text) }.firstOrNull()
        else -> null
    }
    private fun clickDialogButton(text: String) {
        // The dialog and the matching text must both exist, or the !! throws and fails the test.
        var button = find(dialog()!!.requireView(), text)!!
        while (!button.isClickable) button = button.parent as View   // a touch goes to the clickable container
        button.performClick()
        StubWheel.pump(1000)
    }

    @After
    fun tearDown() {
        // The activity is paused, stopped and destroyed before the service's error-code thread is
        // released, and both happen before the wheel and server stop.
        if (::controller.isInitialized) controller.pause().stop().destroy()
        if (::service.isInitialized) service.releaseGetErrorCodeThread()
        StubWheel.pump(500)
        if (::wheel.isInitialized) wheel.shutdown()
        if (::server.isInitialized) server.stop()
    }

    @Test
    fun dashboardShowsBatteryAndDashboards_andBackTwiceExits() {
        // Only the left dashboard is given an option, so the left view must show and the right one
        // must stay hidden.
        dashboard { Config.dashboardLeft = DashboardOption.DISTANCE; Config.dashboardRight = DashboardOption.NONE }
        assertEquals("80%", text(R.id.textBatteryLevel))
        assertTrue(scripts.toString(), scripts.contains("javascript:displayBluetoothConnection({\"isConnect\":true})"))
        assertTrue(scripts.contains("javascript:displayOff()"))
        assertTrue(scripts.contains("javascript:displayCharge({\"isCharge\":false})"))
        // readyToGo is the page's own call, and it must leave the wheel unlocked with eeyoWheelOff
        // cleared.
        page.readyToGo()
        assertTrue(StubWheel.pumpUntil(8000) { wheel.lock == StubWheel.UNLOCKED && !Config.eeyoWheelOff })
        StubWheel.pump(2000)
        assertTrue(scripts.contains("javascript:displayOn()"))
        // Once the display is on, the available distance must no longer start with "--".
        assertFalse(text(R.id.textDistanceAvailable), text(R.id.textDistanceAvailable).startsWith("--"))
        assertTrue(visible(R.id.dashboardLeft))
        assertFalse(visible(R.id.dashboardRight))

        // The first back press must leave the activity running, and only the second one finishes
        // it.
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun chargingWheel() {
        dashboard { wheel.charging = 1 }
        assertEquals(activity.getString(R.string.charging_unplug_hint), text(R.id.connection_hint))
        assertTrue(scripts.contains("javascript:displayCharge({\"isCharge\":true})"))
        assertTrue(scripts.contains("javascript:displayChargerCableConnection({\"isConnect\":true})"))
    }

    @Test
    fun wheelNotVisible_commandsReachNothing() {
        // The wheel stops advertising before launch, so the hint must report it as invisible and
        // readyToGo must leave it locked.
        dashboard { wheel.stopAdvertising() }
        assertEquals(activity.getString(R.string.bluetooth_invisible_hint), text(R.id.connection_hint))
        page.readyToGo()
        StubWheel.pump(3000)
        assertEquals(StubWheel.LOCKED, wheel.lock)
    }

    @Test
    fun bluetoothOffHint() {
        // Bluetooth is disabled on the shadow adapter before launch, and this must produce the
        // Bluetooth-off hint.
        dashboard { shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false) }
        assertEquals(activity.getString(R.string.bluetooth_off_hint), text(R.id.connection_hint))
    }

    @Test
    fun pageCommandsGoToTheWheel() {
        dashboard()
        page.readyToGo()
        assertTrue(StubWheel.pumpUntil(8000) { wheel.lock == StubWheel.UNLOCKED })
        StubWheel.pump(1500)   // the app sends its own region and mode 500 ms after connecting and after ready-to-go
        // Chooses the mode the wheel is not in: SPORT, or COMMUTER when the current mode is
        // already SPORT, so the change can be seen on the wheel.
        val mode = if (Config.motorMode == MotorMode.SPORT) MotorMode.COMMUTER else MotorMode.SPORT
        page.setMode("{\"mode\":${mode.mode}}")
        assertTrue(StubWheel.pumpUntil(3000) { wheel.motorMode == mode.mode })
        // the page's region list numbers its regions as the app does; its "JP" sends JP's limit
        val regions = Regex("<option value=\"(\\d+)\">(\\w+)<").findAll(activity.assets.open("index.html").reader().readText())
            .associate { it.groupValues[2].uppercase() to it.groupValues[1].toInt() }
        // Each option in index.html becomes its label in upper case mapped to its value; for
        // example, an option with value 2 and label jp gives JP to 2. The map must equal each
        // UsingRegion's name mapped to its region number.
        assertEquals(UsingRegion.values().associate { it.name to it.region }, regions)
        // The region number is taken from the page's own list, and the wheel must end up with JP's
        // speed limit.
        page.setRegion("{\"region\":${regions["JP"]}}")
        assertTrue(StubWheel.pumpUntil(3000) { wheel.speedLimit == UsingRegion.JP.limit.value })
        scripts.clear()
        // The scripts were just cleared, so the displayMode script found afterwards comes from
        // this syncStatus call and the pump that follows.
        page.syncStatus()
        StubWheel.pump(500)
        assertTrue(scripts.toString(), scripts.contains("javascript:displayMode({\"mode\":${mode.mode}})"))
        page.vibrate()
        assertTrue(shadowOf(activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).isVibrating)
        // standby from the page must lock the wheel again.
        page.standby()
        assertTrue(StubWheel.pumpUntil(3000) { wheel.lock == StubWheel.LOCKED })
        // the WebView calls its JavaScript interface on its own thread
        Thread { page.openMenuItem("{\"menuItemName\":\"settings\"}") }.apply { start(); join() }
        StubWheel.pump(500)
        assertEquals("settingsPage", AppHost.destination(activity))
    }

    @Test
    fun warningsFromTheWheelsErrorLog() {
        dashboard()
        controller.pause().resume()   // the voice must still speak after a pause
        // the app's query walks the log's slots 800-999; the last slot's report is the one the dashboard gets
        wheel.errorLog[999] = StubWheel.ErrorEntry(1, 0, 82, 170, 1)
        SwxServBinder.doQueryErrorCode(800)
        assertTrue(StubWheel.pumpUntil(30000) { visible(R.id.warning_view) })
        // The spoken text is read by reflection from TextToSpeechManager's private tts field, then
        // taken from the shadow of that TextToSpeech.
        val tts = TextToSpeechManager::class.java.getDeclaredField("tts").apply { isAccessible = true }.get(TextToSpeechManager) as TextToSpeech
        assertEquals(activity.getString(R.string.high_voltage_warning_msg), shadowOf(tts).lastSpokenText)
        assertEquals(activity.getString(R.string.high_voltage_warning_title), text(R.id.warning_title))
        assertTrue(visible(R.id.protection_hint))
        // A second entry in the same slot replaces the first, and with this type and code it must
        // raise a dialog with the contact-us button.
        wheel.errorLog[999] = StubWheel.ErrorEntry(2, 0, 83, 193, 1)
        SwxServBinder.doQueryErrorCode(800)
        assertTrue(StubWheel.pumpUntil(30000) { dialog()?.view?.let { find(it, activity.getString(R.string.general_contact_us_btn)) } != null })
        clickDialogButton(activity.getString(R.string.general_contact_us_btn))
        assertEquals("contactUsPage", AppHost.destination(activity))
        // only the critical one reaches the server
        assertEquals(listOf(83 to 193), server.errorCodes.map { it.errorType to it.errorCode })
    }

    /**
     * True when the topmost dialog's view holds a TextView with exactly the given string; false
     * when there is no dialog or no view.
     */
    private fun dialogShows(title: Int) = dialog()?.view?.let { find(it, activity.getString(title)) } != null

    @Test
    fun fotaNoticeLeadsToTheReleaseNote() {
        dashboard()
        assertTrue(StubWheel.pumpUntil(20000) { dialogShows(R.string.fota_update_dialog_title) })
        clickDialogButton(activity.getString(R.string.update_btn))
        assertEquals("fotaReleaseNotePage", AppHost.destination(activity))
    }

    @Test
    fun skippingTheFotaNoticeShowsTheAppUpdate_whichOpensTheStore() {
        // The store URL points at the server and alwaysAppUpdate is set before launch, so the app
        // update dialog comes up once the firmware notice is skipped.
        dashboard { Config.storeUrl = server.baseUrl; Config.alwaysAppUpdate = true }
        assertTrue(StubWheel.pumpUntil(20000) { dialogShows(R.string.fota_update_dialog_title) })
        clickDialogButton(activity.getString(R.string.general_skip_btn))
        assertTrue(StubWheel.pumpUntil(20000) { dialogShows(R.string.app_update_dialog_title) })
        clickDialogButton(activity.getString(R.string.update_btn))
        // The update button must start an activity whose data is the market details URI for the
        // app's package.
        assertEquals("market://details?id=com.galmetia.smartwheel", shadowOf(AppHost.app).nextStartedActivity.dataString)
    }

    @Test
    fun fotaSuccessPageOnResume() {
        dashboard()
        controller.pause()
        // The flag is set while the activity is paused, so the success page must open on resume.
        Config.isShowFotaSuccess = true
        controller.resume()
        StubWheel.pump(500)
        assertEquals("fotaSuccessPage", AppHost.destination(activity))
    }

    @Test
    fun lowBatteryTurnsOnEcoMode() {
        dashboard()
        // The battery drops to 15 and the service is asked to read it. The wheel must switch to
        // ECO, a low battery notification must be posted, and the page must be told the new mode.
        wheel.battery = 15
        SwxServBinder.getBatteryData()
        assertTrue(StubWheel.pumpUntil(5000) { wheel.motorMode == MotorMode.ECO.mode })
        val notes = shadowOf(activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        // Notifications are matched on the text in their android.text extra.
        assertTrue(notes.any { it.extras.getCharSequence("android.text")?.toString() == activity.getString(R.string.low_battery_notify_msg) })
        assertTrue(scripts.contains("javascript:displayMode({\"mode\":${MotorMode.ECO.mode}})"))
    }

    @Test
    fun heartRateShows() {
        dashboard()
        // Scans for a heart rate sensor through the BluetoothHandler singleton. After a short
        // pump, the reading must be digits followed by " bpm", and the handler is released at the
        // end.
        BluetoothHandler.getInstance(activity).scanHeartRate()
        StubWheel.pump(2500)
        assertTrue(text(R.id.text_hrm), text(R.id.text_hrm).matches(Regex("\\d+ bpm")))
        assertTrue(visible(R.id.pulseHR))
        BluetoothHandler.getInstance(activity).release()
    }

    @Test
    fun unlockAndLockLinks() {
        dashboard()
        // A deep link arrives by setting the activity's intent and cycling pause and resume; its
        // name parameter, unlock or lock, decides the command sent.
        activity.intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/?name=unlock"))
        controller.pause().resume()
        assertTrue(StubWheel.pumpUntil(8000) { wheel.lock == StubWheel.UNLOCKED })
        activity.intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/?name=lock"))
        controller.pause().resume()
        assertTrue(StubWheel.pumpUntil(8000) { wheel.lock == StubWheel.LOCKED })
    }

    @Test
    fun nfcTagUnlocksOnConnection() {
        val tag = Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
            .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(NdefMessage(NdefRecord.createTextRecord("en", "SWA000207"))))
        // The NDEF tag intent is used as the launch intent, and the wheel must unlock once
        // connected.
        dashboard(tag)
        assertTrue(StubWheel.pumpUntil(8000) { wheel.lock == StubWheel.UNLOCKED })
    }

    @Test
    fun widgetOpensTheDashboardAndTogglesTheWheel() {
        dashboard()
        val manager = shadowOf(AppWidgetManager.getInstance(activity))
        val id = manager.createWidget(DeepLinkAppWidgetProvider::class.java, R.layout.eeyo_power_appwidget)
        // Clicking the button in the widget's rendered view starts an activity. That intent builds
        // a second RootActivity, which must reach mainPage and unlock the wheel.
        manager.getViewFor(id).findViewById<View>(R.id.deep_link_button).performClick()
        val opened = shadowOf(AppHost.app).nextStartedActivity
        val second = Robolectric.buildActivity(RootActivity::class.java, opened).setup()
        StubWheel.pump(3000)
        assertEquals("mainPage", AppHost.destination(second.get()))
        assertTrue(StubWheel.pumpUntil(8000) { wheel.lock == StubWheel.UNLOCKED })
    }

    @Test
    fun addWheelButtonLeadsToPairing() {
        dashboard {
            // Before launch, the server's record of this wheel loses its owner and pairing is
            // marked complete, which must make the add-wheel button visible.
            server.wheels.first { it.bleName == wheel.bleName }.owner = null
            Config.isPairingCompleted = true
        }
        val add = activity.findViewById<View>(R.id.add_wheel_button)
        assertTrue(add.visibility == View.VISIBLE)
        add.performClick()
        StubWheel.pump(500)
        assertEquals("pairingIntroPage", AppHost.destination(activity))
    }
}
