/*
 * Drives the app's sign-in and sign-out pages end to end against a StubServer, checking both the
 * page the navigation reaches and what Config holds afterwards. Each test calls start() first;
 * start() sets up the service, the server and a fresh RootActivity, and the helpers below all read
 * that activity. Taps go through click or clickText, and each tap pumps StubWheel briefly so that
 * the work the tap posts runs before the next check. The @After method stops the server and resets
 * the Joda clock that some tests shift.
 */
package com.galmetia.smartwheel.oobe

import android.content.Context
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import android.webkit.WebView
import androidx.fragment.app.DialogFragment
import com.galmetia.smartwheel.AppHost
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.RootActivity
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.stubserver.StubServer
import com.galmetia.smartwheel.stubwheel.StubWheel
import com.galmetia.smartwheel.ui.control.FontEditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowMediaPlayer

/** Sign in and sign out: landing, sign in, EULA, data-collection consent, start routing. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class SignInTest {
    private lateinit var server: StubServer
    private lateinit var activity: RootActivity
    private lateinit var controller: ActivityController<RootActivity>

    @After
    fun stop() {
        // Undoes the two-hour Joda clock offset that a token test sets, so that later tests run on
        // the real time.
        org.joda.time.DateTimeUtils.setCurrentMillisSystem()
        server.stop()
    }

    private fun start(): RootActivity {
        AppHost.supplyService()
        server = AppHost.startServer()
        // Every media source reports a 5000 ms duration and no preparation delay, which lets the
        // landing page's welcome video start at once.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(5000, 0) }
        controller = AppHost.launch()
        activity = controller.get()
        return activity
    }

    private fun page() = AppHost.destination(activity)
    private fun texts() = AppHost.texts(activity.window.decorView)
    private fun <T : View> find(id: Int): T = activity.findViewById(id)
    /**
     * The pump after performClick lets the navigation or dialog that the tap starts settle before
     * the caller looks at the page.
     */
    private fun click(id: Int) = find<View>(id).performClick().also { StubWheel.pump(300) }
    /**
     * Polls for up to 10000 until the destination matches. Inside the lambda, page() still calls
     * the member function, and page on its own is the wanted name. On failure, the message names
     * the page that was reached instead.
     */
    private fun waitFor(page: String) = assertTrue("at ${page()}", StubWheel.pumpUntil(10000) { page() == page })

    /**
     * Dialogs are looked up by the fragment tag "Dialog", and null means none is showing.
     */
    private fun dialog(): DialogFragment? =
        activity.supportFragmentManager.findFragmentByTag("Dialog") as DialogFragment?
    private fun dialogTexts(): List<String> = dialog()?.dialog?.window?.decorView?.let { AppHost.texts(it) } ?: emptyList()
    private fun waitForDialog(): List<String> {
        // The result of pumpUntil is ignored, so on a timeout the caller gets an empty list and
        // its contains check fails.
        StubWheel.pumpUntil(10000) { dialogTexts().isNotEmpty() }
        return dialogTexts()
    }

    /**
     * Starts on the landing page and taps the sign-in button there. It then fills both fields and
     * taps the main button. It does not wait, so callers wait for either the next page or a
     * dialog.
     */
    private fun fillSignIn(email: String, password: String, viaForgotPassword: Boolean = false) {
        StubWheel.pump(1200)
        click(R.id.btn_signin)
        waitFor("signInPage")
        if (viaForgotPassword) {   // the web page and back: the sign-in page's view is made anew
            click(R.id.forget_password)
            // Returns from the web page to the sign-in page before the fields are filled, so the
            // fields used are the ones in the rebuilt view.
            activity.onBackPressed()
            StubWheel.pump(1200)
        }
        find<FontEditText>(R.id.user_name).setText(email)
        find<FontEditText>(R.id.user_password).setText(password)
        click(R.id.button_main)
    }

    private fun signIn(email: String, password: String, next: String, viaForgotPassword: Boolean = false) {
        fillSignIn(email, password, viaForgotPassword)
        waitFor(next)
    }

    /**
     * This is the URL last passed to the WebView through Robolectric's shadow, and it stays null
     * until the page loads one.
     */
    private fun webUrl(): String? = shadowOf(find<WebView>(R.id.web_view)).lastLoadedUrl

    @Test
    fun landingPlaysTheWelcomeVideoAndItsButtonsLeadOn() {
        val players = mutableListOf<MediaPlayer>()
        // Collects every MediaPlayer the app creates, so the test can check that one of them is
        // playing and looping.
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        start()
        assertEquals("landingPage", page())
        assertTrue("welcome video not playing (needs surefire argLine --add-opens=java.base/java.io=ALL-UNNAMED)", players.any { it.isPlaying && it.isLooping })
        assertEquals(View.VISIBLE, find<View>(R.id.btn_signup).visibility)
        assertEquals(View.VISIBLE, find<View>(R.id.btn_signin).visibility)
        click(R.id.btn_signin)
        assertEquals("signInPage", page())
    }

    @Test
    fun baseWebOpensSignUpAndForgotPasswordUnderTheirTitles() {
        start()
        StubWheel.pump(1200)
        click(R.id.btn_signup)
        assertEquals("baseWebPage", page())
        // The sign-up page must load the stub account server's register address, whatever query
        // follows it.
        assertTrue(webUrl()!!, webUrl()!!.startsWith(server.accountUrl + "register?"))
        // The page title shows the string resource in upper case, so the resource is upper-cased
        // before the comparison.
        assertTrue(texts().toString(), texts().contains(activity.getString(R.string.signup_title).uppercase()))
        activity.onBackPressed()
        StubWheel.pump(1200)
        click(R.id.btn_signin)
        click(R.id.forget_password)
        assertEquals("baseWebPage", page())
        assertTrue(webUrl()!!, webUrl()!!.startsWith(server.accountUrl + "forgot-password?"))
        assertTrue(texts().toString(), texts().contains(activity.getString(R.string.forget_pwd_title).uppercase()))
    }

    @Test
    fun signInDownloadsTheUserAndRoutesToTheDashboard() {
        start()
        signIn("owner@example.com", "Owner1234", "mainPage")
        assertEquals("owner@example.com", Config.email)
        assertEquals("Olive", Config.userProfile?.firstName)
        assertEquals("SWA000207", Config.currentWheel?.wheelBLEName)
    }

    @Test
    fun aWrongPasswordShowsTheSignInFailureDialog() {
        start()
        fillSignIn("rider@example.com", "Wrong1234")
        assertTrue(waitForDialog().contains(activity.getString(R.string.signin_fail_description)))
        assertEquals("signInPage", page())
        // An empty Config.email shows that the failed attempt stored no user.
        assertEquals("", Config.email)
    }

    @Test
    fun anUnverifiedMailGetsTheResendDialogThatOpensVerifyMail() {
        start()
        fillSignIn("pending@example.com", "Pending1234")
        assertTrue(waitForDialog().contains(activity.getString(R.string.signin_fail_not_verify)))
        // turned sideways: the page shows its dialog again, and the copy the system made, with no
        // listeners for its buttons, is closed
        activity = controller.recreate().get()
        StubWheel.pump(300)
        // Exactly one DialogFragment must remain after the activity is recreated.
        assertEquals(1, activity.supportFragmentManager.fragments.count { it is DialogFragment })
        // The resend button is found by its text inside the dialog's window, and clickText then
        // climbs to the view that has the listener.
        clickText(dialog()!!.dialog!!.window!!.decorView, activity.getString(R.string.general_resend_btn))
        assertEquals("baseWebPage", page())
        assertTrue(webUrl()!!, webUrl()!!.startsWith(server.accountUrl + "send-verify?"))
        assertTrue(texts().toString(), texts().contains(activity.getString(R.string.email_confirm_title).uppercase()))
    }

    @Test
    fun anEmptyFieldIsRefusedAndNoNetworkShowsItsWarning() {
        start()
        fillSignIn("rider@example.com", "")
        // An empty password is refused on the page itself, through the field's error, before any
        // request is made.
        assertEquals(activity.getString(R.string.error_field_required), find<FontEditText>(R.id.user_password).error)
        StubWheel.pump(1000)
        assertEquals("signInPage", page())
        assertEquals("", Config.email)

        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, the next attempt must show the network warning instead of
        // signing in. The email field still holds the address typed earlier.
        shadowOf(cm).setActiveNetworkInfo(null)
        find<FontEditText>(R.id.user_password).setText("Rider1234")
        click(R.id.button_main)
        assertTrue(waitForDialog().contains(activity.getString(R.string.network_warning_msg)))
        assertEquals("signInPage", page())
    }

    @Test
    fun eulaLoadsTheServersAddressAndAgreeStoresTheConsent() {
        start()
        // Going through the forgot-password page and back checks that the rebuilt sign-in page
        // still signs in.
        signIn("rider@example.com", "Rider1234", "eulaPage", viaForgotPassword = true)
        assertEquals("Robin", Config.userProfile?.firstName)
        // The EULA page loads its address asynchronously, so the test waits until the WebView has
        // loaded something.
        StubWheel.pumpUntil(5000) { webUrl() != null }
        // The address is the stub server's base URL with language=en.
        assertEquals(server.baseUrl + "eula?language=en", webUrl())
        assertEquals(View.VISIBLE, find<View>(R.id.bottom_view).visibility)
        click(R.id.eula_i_agree)
        assertTrue(Config.isEulaAgreed)
        // This only checks that agreeing leaves the EULA page, not which page comes next.
        assertNotEquals("eulaPage", page())
    }

    @Test
    fun signOutOnTheEulaReturnsToTheLandingPage() {
        start()
        signIn("rider@example.com", "Rider1234", "eulaPage")
        click(R.id.eula_sign_out)
        clickText(dialog()!!.dialog!!.window!!.decorView, activity.getString(R.string.general_yes_btn))
        waitFor("landingPage")
        assertEquals("", Config.email)
        assertEquals(null, Config.tokenData)
    }

    @Test
    fun dataCollectionAgreeStoresItsChoiceAndLeadsToMeasureUnitWeightAndHeight() {
        start()
        // These server-side changes must be made before sign-in, since the user is downloaded at
        // that point. With the consent off and the height at zero, routing stops at the
        // data-collection page and later asks for the missing body data.
        server.user("owner@example.com").settings.ridingDataConsent = false
        server.user("owner@example.com").profile.height = 0f
        signIn("owner@example.com", "Owner1234", "bodyDataPage")
        click(R.id.button_agree)
        assertTrue(Config.isRidingDataCollection && Config.isPhysicalAttributesAvailable)
        waitFor("measureUnitPage")
        click(R.id.button_next)
        waitFor("weightEditPage")
        click(R.id.button_save)
        waitFor("heightEditPage")
    }

    @Test
    fun dataCollectionSkipStoresItsChoiceAndRoutesToTheDashboard() {
        start()
        // Only the consent is turned off here, so skipping goes straight to the dashboard.
        server.user("owner@example.com").settings.ridingDataConsent = false
        signIn("owner@example.com", "Owner1234", "bodyDataPage")
        click(R.id.button_skip)
        assertTrue(Config.isAgreedExperienceOptimization)
        assertFalse(Config.isRidingDataCollection)
        waitFor("mainPage")
    }

    @Test
    fun startWithASignedInUserWithoutWheelsGoesToPairingIntro() {
        start()
        signIn("rider@example.com", "Rider1234", "eulaPage")
        click(R.id.eula_i_agree)
        waitFor("pairingIntroPage")
        // A second launch with the stored session must route to the pairing intro again, because
        // the user still has no wheel.
        activity = AppHost.launch().get()
        waitFor("pairingIntroPage")
    }

    @Test
    fun aFailedWheelDownloadOnTheNextStartKeepsTheStoredWheel() {
        start()
        signIn("owner@example.com", "Owner1234", "mainPage")
        val guid = Config.currentWheel!!.wheelGUID
        // a new process: Config is set up again from what the phone stored
        Config::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }.setBoolean(null, false)
        Config.init(AppHost.app)
        // Every server call now fails, so the dashboard can only show the wheel that Config read
        // back from storage.
        server.unavailable = true
        activity = AppHost.launch().get()
        waitFor("mainPage")
        assertEquals(guid, Config.currentWheel?.wheelGUID)
    }

    @Test
    fun anExpiredTokenIsRefreshedOnTheNextStart() {
        start()
        signIn("owner@example.com", "Owner1234", "mainPage")
        val before = Config.tokenData!!.access_token
        // The server stops accepting the old access token, and the Joda clock moves two hours
        // ahead (2 × 3600 × 1000 = 7,200,000 ms). The next launch must then come back with a
        // different access token and keep the same user.
        server.expireAccessTokens()
        org.joda.time.DateTimeUtils.setCurrentMillisOffset(2 * 3600 * 1000L)
        activity = AppHost.launch().get()
        waitFor("mainPage")
        assertNotEquals(before, Config.tokenData!!.access_token)
        assertEquals("owner@example.com", Config.email)
    }

    @Test
    fun signOutInAppSettingsClearsTheUserAndReturnsToLanding() {
        start()
        signIn("owner@example.com", "Owner1234", "mainPage")
        // Reaches the app settings through navigation actions instead of taps. Each action pumps
        // 1000 afterwards.
        navigate(R.id.action_main_to_settings)
        navigate(R.id.action_settings_to_appSettings)
        clickText(activity.window.decorView, activity.getString(R.string.settings_signout))
        clickText(dialog()!!.dialog!!.window!!.decorView, activity.getString(R.string.general_yes_btn))
        waitFor("landingPage")
        assertEquals("", Config.email)
        assertEquals(null, Config.tokenData)
    }

    /**
     * A depth-first search that returns the first TextView whose text matches exactly, or null.
     * When it returns null, the !! in clickText throws.
     */
    private fun findText(view: View, text: String): View? = when {
        view is TextView && view.text?.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findText(view.getChildAt(it), text) }
        else -> null
    }

    private fun clickText(root: View, text: String) {
        val view = findText(root, text)!!
        // a row's listener sits on the row, around its text
        generateSequence(view) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        StubWheel.pump(500)
    }

    private fun navigate(actionId: Int) {
        (activity.supportFragmentManager.fragments.first { it is NavHostFragment } as NavHostFragment).navController.navigate(actionId)
        StubWheel.pump(1000)
    }
}
