/*
 * Runs a signed-in user who has no wheel through the pairing pages to the point where the wheel
 * belongs to that user on the StubServer. Every test begins with riderOnPairingIntro(), which
 * prepares the server, the stored session, the nearby StubWheel, location and camera, and only
 * then launches the activity. The scanner is fed either a decoded QR text through the scanner
 * view's private result handler, or a typed code. The tests then wait for a destination or for
 * dialog texts. tearDown releases the service, the wheel and the server, but only those that were
 * set up.
 */
package com.galmetia.smartwheel.pairing

import android.Manifest
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.LocationManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.galmetia.smartwheel.AppHost
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.RootActivity
import com.galmetia.smartwheel.helper.EeyoFormula
import com.galmetia.smartwheel.stubserver.StubServer
import com.galmetia.smartwheel.stubwheel.StubWheel
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import me.dm7.barcodescanner.zxing.ZXingScannerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import kotlin.math.abs

/** A signed-in user without a wheel pairs the stand-in wheel SWA000116. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class PairingTest {
    /**
     * This is the server's ID for the free wheel, and scan() sends it as the QR text. The manual
     * code "36ccb5" is its last six characters.
     */
    private val guid = "b8a5c697facac7b6cb46110f0736ccb5"
    private lateinit var server: StubServer
    /**
     * The service is nullable, so tearDown can run even when setup stopped before the service was
     * supplied.
     */
    private var service: com.galmetia.smartwheel.service.SwxService? = null
    private lateinit var wheel: StubWheel
    private lateinit var activity: RootActivity

    /** The rider, who has agreed to the EULA and the data consents, signs in; the free wheel is nearby. */
    private fun riderOnPairingIntro() {
        service = AppHost.supplyService()
        server = AppHost.startServer()
        // All three consents are set before sign-in, so routing skips the EULA and consent pages
        // and, with no wheel, lands on pairingIntroPage.
        server.user("rider@example.com").settings.apply { eulaConsent = true; ridingDataConsent = true; personalDataConsent = true }
        AppHost.signedIn("rider@example.com", "Rider1234")
        wheel = AppHost.wheelNearby(server.wheel(guid))
        // Location providers are switched on and the camera permission is granted before launch,
        // so the pages find both already in place.
        shadowOf(AppHost.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).apply {
            setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        }
        shadowOf(AppHost.app).grantPermissions(Manifest.permission.CAMERA)
        activity = AppHost.launch().get()
        assertEquals("pairingIntroPage", AppHost.destination(activity))
    }

    @After
    fun tearDown() {
        service?.onDestroy()
        if (::wheel.isInitialized) wheel.shutdown()
        if (::server.isInitialized) server.stop()
    }

    /** Taps a view; the screen is drawn as frames pass, so scrolls (the intro's pager) settle. */
    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        // The canvas is a 1×1 bitmap, which is enough for draw() to run the view tree's draw pass.
        val canvas = android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888))
        // Five rounds of a 300 pump followed by a draw, 1500 in all, per tap.
        repeat(5) {
            StubWheel.pump(300)
            activity.window.decorView.draw(canvas)
        }
    }

    private fun toScanner() {
        // Three taps of the main button step through the intro pages to the scanner.
        repeat(3) { click(R.id.button_main) }
        assertEquals("scanQRCodePage", AppHost.destination(activity))
    }

    /** The camera decoded a QR code: the scanner view hands it to its result handler. */
    private fun scan(text: String) {
        // The handler is stored in a private field of ZXingScannerView, so reflection reads it
        // from the scanner view on screen.
        val field = ZXingScannerView::class.java.getDeclaredField("mResultHandler").apply { isAccessible = true }
        val handler = field.get(activity.findViewById(R.id.scanner_view)) as ZXingScannerView.ResultHandler
        // The Result carries the text as both the decoded text and the raw bytes, with no result
        // points and QR_CODE as the format.
        handler.handleResult(Result(text, text.toByteArray(), null, BarcodeFormat.QR_CODE))
    }

    private fun typeCode(code: String) {
        activity.findViewById<EditText>(R.id.uuid_input).setText(code)
        StubWheel.pump(500)
    }

    private fun dialogTexts(): List<String> {
        // Returns an empty list when no fragment is tagged "Dialog". Texts come from the dialog's
        // window if it has one, and from the fragment's view otherwise.
        val dialog = activity.supportFragmentManager.findFragmentByTag("Dialog") as DialogFragment? ?: return emptyList()
        return AppHost.texts(dialog.dialog?.window?.decorView ?: dialog.requireView())
    }

    private fun awaitDestination(name: String) =
        assertTrue("at ${AppHost.destination(activity)}", StubWheel.pumpUntil(30000) { AppHost.destination(activity) == name })

    @Test
    fun introStepsLeadToTheQrScanner() {
        riderOnPairingIntro()
        toScanner()
        // the scan page's white title reads on the dark title bar and page, as over a camera picture
        val title = Color.luminance(activity.findViewById<TextView>(R.id.title_text).currentTextColor)
        val behind = listOf(activity.findViewById<View>(R.id.title_bar), activity.findViewById<View>(R.id.scanner_view).parent as View)
        // Both backgrounds must be ColorDrawables, or the cast throws. The check itself needs
        // their luminance to differ from the title's by more than 0.5.
        assertTrue(behind.all { abs(title - Color.luminance((it.background as ColorDrawable).color)) > 0.5f })
    }

    @Test
    fun qrCodePairsTheWheelThenTheTutorial() {
        riderOnPairingIntro()
        // A non-zero count set before pairing, which must read 0 afterwards.
        wheel.revolutions = 500
        toScanner()
        scan(guid)
        awaitDestination("oobeCompletePage")
        assertEquals("rider@example.com", server.wheel(guid).owner)
        assertEquals(0, wheel.revolutions)
        click(R.id.activated_tutorial)
        assertEquals("oobeTutorialPage", AppHost.destination(activity))
    }

    @Test
    fun manualCodePairsAndLetsRollToTheConnectedDashboard() {
        riderOnPairingIntro()
        toScanner()
        click(R.id.uuid_description)
        assertEquals("manualCodePage", AppHost.destination(activity))
        // Five characters stay on the manual-code page, and the sixth starts pairing.
        typeCode("36ccb")
        assertEquals("manualCodePage", AppHost.destination(activity))
        typeCode("36ccb5")
        awaitDestination("oobeCompletePage")
        click(R.id.activated_lets_roll)
        awaitDestination("mainPage")
        assertTrue("certified", StubWheel.pumpUntil(30000) { wheel.certificated })
        // The page shows EeyoFormula.calculateBattery of the wheel's raw battery value, as a whole
        // number followed by a percent sign, for example "80%" for a result of 80.
        val battery = String.format("%d%%", EeyoFormula.calculateBattery(wheel.battery))
        assertTrue(StubWheel.pumpUntil(10000) { activity.findViewById<TextView>(R.id.textBatteryLevel)?.text?.toString() == battery })
    }

    @Test
    fun wrongQrCodeShowsTheUnablePairRetryDialog() {
        riderOnPairingIntro()
        toScanner()
        scan("https://example.com/not-a-wheel")
        assertTrue(StubWheel.pumpUntil(10000) { dialogTexts().contains(activity.getString(R.string.pairing_error_dialog_msg_unable_pair)) })
        assertTrue(dialogTexts().contains(activity.getString(R.string.general_try_again_btn)))
        // After the failed pairing, the free wheel has no owner on the server.
        assertNull(server.wheel(guid).owner)
    }

    @Test
    fun wheelPairedToAnotherUserShowsAlreadyPaired() {
        riderOnPairingIntro()
        toScanner()
        click(R.id.uuid_description)
        typeCode("d57739")
        assertTrue(StubWheel.pumpUntil(10000) { dialogTexts().contains(activity.getString(R.string.pairing_dialog_error_msg_already_paired)) })
        assertEquals("owner@example.com", server.wheel("0380730a6537cb10005bc6ddc5d57739").owner)
    }
}
