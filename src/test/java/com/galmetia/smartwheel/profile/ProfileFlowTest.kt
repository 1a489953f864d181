/*
 * Opens the signed-in owner's profile through ProfileHost and edits rows with the app's pickers
 * and fields. Each test then checks the profile on the StubServer, or the routing for a first-time
 * user. setUp supplies the service and starts the server before each test, so per-test server
 * changes such as imperial units, consents or zeroed body data must come before openProfile or
 * signIn. Weights and heights are always compared in kilograms and centimetres, even when they are
 * picked in pounds or in feet and inches. tearDown resets the Joda clock that the session test
 * shifts.
 */
package com.galmetia.smartwheel.profile

import android.widget.DatePicker
import android.widget.EditText
import com.galmetia.smartwheel.AppHost
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.data.enums.MeasureUnit
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.profile.ProfileHost.OWNER
import com.galmetia.smartwheel.stubserver.StubServer
import com.galmetia.smartwheel.stubwheel.StubWheel
import com.galmetia.smartwheel.ui.MainPage
import org.joda.time.DateTimeUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config as RoboConfig
import org.robolectric.annotation.experimental.LazyApplication

/**
 * Every test runs on a tall 400×1600 dp screen.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@RoboConfig(qualifiers = "w400dp-h1600dp")
class ProfileFlowTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        AppHost.supplyService()
        server = AppHost.startServer()
    }

    @After
    fun tearDown() {
        DateTimeUtils.setCurrentMillisSystem()
        server.stop()
    }

    @Test
    fun profileShowsTheServersProfileAndEachRowOpensItsEditor() {
        server.user(OWNER).profile.nickName = "Olivia"
        val activity = ProfileHost.openProfile(server)
        assertEquals("profilePage", AppHost.destination(activity))
        val texts = ProfileHost.texts(activity)
        assertTrue(texts.toString(), texts.containsAll(listOf("Total riding distance 125.0 km", "Olivia", "owner@example.com", "168 cm", "60 kg", "Female")))
        // Maps each row's shown text to the editor page it opens. After each editor, back plus a
        // 1500 pump must return to the profile.
        mapOf("Olivia" to "nameEditPage", "Female" to "genderEditPage", "168 cm" to "heightEditPage", "60 kg" to "weightEditPage")
            .forEach { (row, editor) ->
                ProfileHost.clickRow(activity, row)
                assertEquals(editor, AppHost.destination(activity))
                activity.onBackPressed()
                com.galmetia.smartwheel.stubwheel.StubWheel.pump(1500)
                assertEquals("profilePage", AppHost.destination(activity))
            }
    }

    @Test
    fun editedNameIsUploadedWhenTheProfileShowsAgain() {
        val activity = ProfileHost.openProfile(server)
        ProfileHost.clickRow(activity, "Olive")
        activity.findViewById<EditText>(R.id.edittext_user_name).setText("Olly")
        ProfileHost.click(activity, R.id.button_save)
        assertEquals("profilePage", AppHost.destination(activity))
        assertTrue(ProfileHost.texts(activity).contains("Olly"))
        assertEquals("Olly", server.user(OWNER).profile.nickName)
        // After the upload, no profile sync is left pending.
        assertEquals(false, Config.isProfileSyncNeeded)
    }

    @Test
    fun editedBirthdayIsUploaded() {
        val activity = ProfileHost.openProfile(server)
        ProfileHost.clickRow(activity, Config.userProfile!!.birthdayDisplayString)
        // DatePicker months start at zero, so month 2 is March, which is stored as "1991-03-07".
        activity.findViewById<DatePicker>(R.id.date_picker_birthday).updateDate(1991, 2, 7)
        ProfileHost.click(activity, R.id.button_save)
        assertEquals("profilePage", AppHost.destination(activity))
        assertEquals("1991-03-07", server.user(OWNER).profile.birthday)
    }

    @Test
    fun chosenGenderIsUploadedOnLeavingTheEditor() {
        val activity = ProfileHost.openProfile(server)
        ProfileHost.clickRow(activity, "Female")
        ProfileHost.clickRow(activity, "Male")
        ProfileHost.home(activity)
        assertEquals("profilePage", AppHost.destination(activity))
        // Choosing the second row is stored on the server as gender 1 once the editor is left
        // through home, without any save button.
        assertEquals(1, server.user(OWNER).profile.gender)
    }

    @Test
    fun weightIsPickedInKilogramsAndStoredInKilograms() {
        val activity = ProfileHost.openProfile(server)
        ProfileHost.clickRow(activity, "60 kg")
        ProfileHost.pick(activity, R.id.mainNumberPicker, 72)
        ProfileHost.click(activity, R.id.button_save)
        assertEquals("profilePage", AppHost.destination(activity))
        assertEquals(72f, server.user(OWNER).profile.weight, 0f)
    }

    @Test
    fun weightIsPickedInPoundsAndStoredInKilograms() {
        // The imperial unit is set on the server before the profile opens, so the 60 kg weight
        // shows as "132 lb" (60 / 0.45359237 ≈ 132.3).
        val activity = ProfileHost.openProfile(server.apply { user(OWNER).settings.unit = MeasureUnit.IMPERIAL.value })
        ProfileHost.clickRow(activity, "132 lb")
        ProfileHost.pick(activity, R.id.mainNumberPicker, 200)
        ProfileHost.click(activity, R.id.button_save)
        // 200 lb × 0.45359237 = 90.718 kg, which is within 0.01 of 90.72.
        assertEquals(90.72f, server.user(OWNER).profile.weight, 0.01f)
    }

    @Test
    fun heightIsPickedInCentimetresAndStored() {
        val activity = ProfileHost.openProfile(server)
        ProfileHost.clickRow(activity, "168 cm")
        ProfileHost.pick(activity, R.id.mainNumberPicker, 181)
        ProfileHost.click(activity, R.id.button_save)
        assertEquals("profilePage", AppHost.destination(activity))
        assertEquals(181f, server.user(OWNER).profile.height, 0f)
    }

    @Test
    fun heightIsPickedInFeetAndInchesAndStoredInCentimetres() {
        val activity = ProfileHost.openProfile(server.apply { user(OWNER).settings.unit = MeasureUnit.IMPERIAL.value })
        // "5 ft, 6 in" is the 168 cm height (66 in = 167.64 cm).
        ProfileHost.clickRow(activity, "5 ft, 6 in")
        // The sub picker holds feet and the main picker holds inches: 6 ft 1 in = 73 in = 185.42
        // cm, and the server must hold exactly 185.
        ProfileHost.pick(activity, R.id.subNumberPicker, 6)
        ProfileHost.pick(activity, R.id.mainNumberPicker, 1)
        ProfileHost.click(activity, R.id.button_save)
        assertEquals(185f, server.user(OWNER).profile.height, 0f)
    }

    @Test
    fun editorsRefuseWeightsUnder10KgAndHeightsUnder100Cm() {
        val activity = ProfileHost.openProfile(server.apply { user(OWNER).settings.unit = MeasureUnit.IMPERIAL.value })
        // Reads whether the save button on the page now showing is enabled.
        val save = { ProfileHost.page(activity).requireView().findViewById<android.view.View>(R.id.button_save).isEnabled }
        ProfileHost.clickRow(activity, "132 lb")
        // 22 lb is 9.98 kg, which is refused, while 23 lb is 10.43 kg, which is accepted.
        ProfileHost.pick(activity, R.id.mainNumberPicker, 22)
        assertFalse(save())
        ProfileHost.pick(activity, R.id.mainNumberPicker, 23)
        assertTrue(save())
        activity.onBackPressed()
        StubWheel.pump(1500)
        ProfileHost.clickRow(activity, "5 ft, 6 in")
        // 3 ft 3 in is 39 in, or 99.06 cm, which is refused. At 3 ft 4 in, that is 40 in or 101.6
        // cm, the height is accepted.
        ProfileHost.pick(activity, R.id.subNumberPicker, 3)
        ProfileHost.pick(activity, R.id.mainNumberPicker, 3)
        assertFalse(save())
        ProfileHost.pick(activity, R.id.mainNumberPicker, 4)
        assertTrue(save())
    }

    @Test
    fun aSessionTheServerNoLongerRenewsLeadsBackToTheStart() {
        val activity = ProfileHost.openProfile(server)
        // the access token has run out and its refresh token is no longer honoured
        val token = Config.tokenData!!
        // The refresh token inside the stored token JSON is swapped for one that the server does
        // not know. The two-hour clock shift follows on the next line.
        Config.setTokenData(token.toJson().replace(token.refresh_token, "revoked"))
        DateTimeUtils.setCurrentMillisOffset(2 * 3600 * 1000L)
        ProfileHost.clickRow(activity, "Olive")
        activity.findViewById<EditText>(R.id.edittext_user_name).setText("Olly")
        ProfileHost.click(activity, R.id.button_save)
        // Saving must end on the landing page with the user cleared, and the server's name must
        // stay unchanged.
        assertTrue(AppHost.destination(activity), StubWheel.pumpUntil(10000) { AppHost.destination(activity) == "landingPage" })
        assertEquals("", Config.email)
        assertEquals("Olive", server.user(OWNER).profile.nickName)
    }

    @Test
    fun firstTimePathFromDataConsentAsksUnitWeightAndHeightThenShowsTheDashboard() {
        // These are cleared on the server before sign-in, so routing takes the first-time path
        // through consent, unit, weight and height.
        server.user(OWNER).settings.apply { ridingDataConsent = false; personalDataConsent = false }
        server.user(OWNER).profile.apply { weight = 0f; height = 0f; nickName = "" }
        ProfileHost.signIn()
        val activity = AppHost.launch(millis = 3000).get()
        val at = { page: String -> assertTrue(AppHost.destination(activity), StubWheel.pumpUntil(10000) { AppHost.destination(activity) == page }) }
        at("bodyDataPage")
        ProfileHost.click(activity, R.id.button_agree)
        at("measureUnitPage")
        // Metric is chosen so that 72 and 181 are picked directly in kilograms and centimetres.
        ProfileHost.clickRow(activity, activity.getString(R.string.measure_unit_metric))
        ProfileHost.click(activity, R.id.button_next)
        at("weightEditPage")
        ProfileHost.pick(activity, R.id.mainNumberPicker, 72)
        ProfileHost.click(activity, R.id.button_save)
        at("heightEditPage")
        ProfileHost.pick(activity, R.id.mainNumberPicker, 181)
        ProfileHost.click(activity, R.id.button_save)
        at("mainPage")
        assertEquals(72f, Config.userProfile!!.weight, 0f)
        assertEquals(181f, Config.userProfile!!.height, 0f)
        // The edits are held locally with a sync pending, while the consent reaches the server on
        // its own.
        assertTrue(Config.isProfileSyncNeeded)
        assertTrue(StubWheel.pumpUntil(10000) { server.user(OWNER).settings.ridingDataConsent })
        // the first profile visit uploads, and shows the name made up from first and last name
        (ProfileHost.page(activity) as MainPage).onMenuItemSelected("profile")
        StubWheel.pump(1500)
        assertTrue(ProfileHost.texts(activity).toString(), ProfileHost.texts(activity).contains("Olive Owner"))
    }

}
