/*
 * Runs the settings menu and its subpages under Robolectric, with the owner signed in against
 * StubServer and no wheel advertised. start supplies the service, starts the server, signs in,
 * runs the test's prepare step and then launches the activity; openSettings adds the move from the
 * dashboard to settingsPage. The tests check what each page shows and where its rows lead. They
 * read results both from Config and from the server's copy of the owner's settings, so syncing is
 * checked on both sides. tearDown stops the server after each test.
 */
package com.galmetia.smartwheel.settings

import android.app.AlarmManager
import android.content.Context
import android.content.res.Configuration
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.TextView
import com.galmetia.smartwheel.AppHost
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.RootActivity
import com.galmetia.smartwheel.data.enums.AppDarkMode
import com.galmetia.smartwheel.data.enums.DashboardOption
import com.galmetia.smartwheel.data.enums.MeasureUnit
import com.galmetia.smartwheel.data.enums.ThemeModeRes
import com.galmetia.smartwheel.data.entities.DailyRideRecord
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.settings.SettingsHost.back
import com.galmetia.smartwheel.settings.SettingsHost.clickRow
import com.galmetia.smartwheel.settings.SettingsHost.confirm
import com.galmetia.smartwheel.settings.SettingsHost.destination
import com.galmetia.smartwheel.settings.SettingsHost.go
import com.galmetia.smartwheel.settings.SettingsHost.rowTexts
import com.galmetia.smartwheel.stubserver.StubServer
import com.galmetia.smartwheel.stubwheel.StubWheel
import com.galmetia.smartwheel.ui.theme.AppTheme
import com.galmetia.smartwheel.ui.theme.ThemeManager
import com.galmetia.smartwheel.utils.ChargeAlarmReceiver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** The settings pages that need no wheel beside the phone: the owner signed in, its wheel away. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class SettingsMenuTest {
    private lateinit var server: StubServer
    private lateinit var controller: ActivityController<RootActivity>
    /**
     * Reads through the controller on each access instead of keeping one activity instance.
     */
    private val activity: RootActivity get() = controller.get()
    /**
     * The owner's settings as the server holds them: tests change them before launch to seed a
     * download and read them afterwards to check an upload.
     */
    private val settings: StubServer.Settings get() = server.user(SettingsHost.OWNER).settings

    private fun start(prepare: () -> Unit = {}): RootActivity {
        AppHost.supplyService()
        server = AppHost.startServer()
        SettingsHost.signInOwner()
        // prepare runs after sign-in and before launch, so any change it makes to server data or
        // Config is already in place when the app starts.
        prepare()
        controller = AppHost.launch(millis = 3000)
        return activity
    }

    /** The owner on the dashboard opens the settings menu. */
    private fun openSettings(prepare: () -> Unit = {}): RootActivity {
        start(prepare)
        assertEquals("mainPage", destination(activity))
        go(activity, R.id.action_main_to_settings)
        assertEquals("settingsPage", destination(activity))
        return activity
    }

    private fun s(id: Int) = activity.getString(id)

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun menuShowsItsRowsAndEachLeadsToItsPage() {
        openSettings()
        assertEquals(listOf(R.string.settings_measure_unit, R.string.setting_power_off_option, R.string.settings_dashboard,
            R.string.settings_using_region, R.string.settings_dark_mode, R.string.settings_app, R.string.settings_wheel_info).map { s(it) },
            rowTexts(activity).map { it.first() })
        mapOf(R.string.settings_measure_unit to "measureUnitPage", R.string.setting_power_off_option to "powerOptionPage",
            R.string.settings_dashboard to "dashboardSettingPage", R.string.settings_using_region to "usingRegionPage",
            R.string.settings_dark_mode to "darkModePage", R.string.settings_app to "appSettingsPage",
            R.string.settings_wheel_info to "wheelInfoPage").forEach { (row, page) ->
            clickRow(activity, row)
            assertEquals(page, destination(activity))
            back(activity)
            assertEquals("settingsPage", destination(activity))
        }
    }

    @Test
    fun openingTheMenuDownloadsTheSettingsOrUploadsPendingOnes() {
        // The server holds imperial before launch, so opening the menu must bring it into Config
        // and into the first row.
        openSettings { settings.unit = MeasureUnit.IMPERIAL.value }
        assertEquals(MeasureUnit.IMPERIAL, Config.measureUnit)
        assertTrue(rowTexts(activity)[0].contains(s(R.string.measure_unit_imperial)))

        // a change made while away from the menu is sent when it opens next
        back(activity)
        Config.measureUnit = MeasureUnit.METRIC
        // With sync marked as needed, the next opening sends the local metric value to the server
        // instead of downloading, and then clears the flag.
        Config.userSettingsSyncNeeded = true
        go(activity, R.id.action_main_to_settings)
        assertEquals(MeasureUnit.METRIC.value, settings.unit)
        assertFalse(Config.isUserSettingsSyncNeeded)
    }

    @Test
    fun regionRowIsLeftOutForGermany() {
        // With usingRegion set to 6, the region row is dropped and six of the seven titles remain.
        openSettings { settings.usingRegion = 6 }
        val titles = rowTexts(activity).map { it.first() }
        assertFalse(titles.contains(s(R.string.settings_using_region)))
        assertEquals(6, titles.size)
    }

    @Test
    fun measureUnitChangeIsShownAndSynced() {
        openSettings()
        clickRow(activity, R.string.settings_measure_unit)
        // The Next button is hidden when the unit page is reached from the menu; the first-time
        // path below is the one that uses it.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.button_next).visibility)
        clickRow(activity, R.string.measure_unit_imperial)
        back(activity)
        assertTrue(rowTexts(activity)[0].contains(s(R.string.measure_unit_imperial)))
        assertEquals(MeasureUnit.IMPERIAL.value, settings.unit)
    }

    @Test
    fun firstTimeMeasureUnitGoesOnWithNext() {
        start {
            // Zero height and weight on the server, a second sign-in that loads them, and the two
            // Config flags together make the app open on the measure unit page at launch.
            server.user(SettingsHost.OWNER).profile.apply { height = 0f; weight = 0f }
            SettingsHost.signInOwner()
            Config.isAgreedExperienceOptimization = true
            Config.setFromEOToWeightHeight(true)
        }
        assertEquals("measureUnitPage", destination(activity))
        clickRow(activity, R.string.measure_unit_imperial)
        activity.findViewById<View>(R.id.button_next).performClick()
        StubWheel.pump(1000)
        assertEquals("weightEditPage", destination(activity))
        assertEquals(MeasureUnit.IMPERIAL, Config.measureUnit)
    }

    @Test
    fun dashboardLayoutSlotsAndReset() {
        openSettings()
        clickRow(activity, R.string.settings_dashboard)
        clickRow(activity, R.string.dashboard_center)
        // The center slot offers four choices and the left slot six, counted from adapter items.
        assertEquals(4, SettingsHost.rowCount(activity))
        back(activity)
        clickRow(activity, R.string.dashboard_left)
        assertEquals(6, SettingsHost.rowCount(activity))
        clickRow(activity, DashboardOption.TIME.textId)
        back(activity)
        assertEquals(DashboardOption.TIME, Config.dashboardLeft)
        assertEquals(s(DashboardOption.TIME.textId), activity.findViewById<TextView>(R.id.textTypeLeft).text.toString())

        // reset, after its confirmation, starts today's readings over
        Config.dailyRide = DailyRideRecord.make().apply { distance = 4200 }
        activity.findViewById<View>(R.id.button_reset).performClick()
        StubWheel.pump(500)
        assertNotNull(SettingsHost.dialog(activity))
        assertEquals(4200, Config.dailyRide.distance)
        confirm(activity)
        assertEquals(0, Config.dailyRide.distance)
    }

    @Test
    fun darkModeChangesTheThemeAndAutoFollowsTheSystem() {
        openSettings()
        clickRow(activity, R.string.settings_dark_mode)
        clickRow(activity, R.string.dark_mode_on)
        assertEquals(AppTheme.DARK, ThemeManager.getTheme())
        clickRow(activity, R.string.dark_mode_off)
        assertEquals(AppTheme.LIGHT, ThemeManager.getTheme())
        clickRow(activity, R.string.dark_mode_auto)
        assertEquals(AppDarkMode.AUTO, Config.appDarkMode)
        back(activity)
        // Index 4 is the dark mode row in the order the menu test checks.
        assertTrue(rowTexts(activity)[4].contains(s(R.string.settings_dark_mode_auto)))
        back(activity)
        assertEquals("mainPage", destination(activity))

        // the phone turns to night mode: the dashboard follows through RootActivity
        val night = Configuration(activity.resources.configuration).apply {
            // Clears the night bits of uiMode and sets night-yes while keeping the other bits. The
            // application's configuration gets the same value, so the app and the activity both
            // see night mode.
            uiMode = (uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or Configuration.UI_MODE_NIGHT_YES
        }
        AppHost.app.resources.configuration.uiMode = night.uiMode
        controller.configurationChange(night)
        StubWheel.pump(1000)
        assertEquals(ThemeModeRes.DARK, Config.appDarkMode.themeModeRes)
        val web = activity.findViewById<WebView>(R.id.web_view)
        // The web view's background must switch to the dark theme's color.
        assertEquals(ThemeModeRes.DARK.backgroundColor, shadowOf(web).backgroundColor)
    }

    @Test
    fun appSettingsShowsTheVersionAndSignsOut() {
        openSettings()
        clickRow(activity, R.string.settings_app)
        assertTrue(rowTexts(activity)[0].contains("1.2.1.1.0"))
        clickRow(activity, R.string.settings_app_consent)
        assertEquals("consentSettingsPage", destination(activity))
        back(activity)

        // An alarm set an hour ahead lets the test see sign-out clear it; the 3000 ms pump after
        // confirming gives sign-out time to finish.
        ChargeAlarmReceiver.setChargeAlarm(activity, System.currentTimeMillis() + 3_600_000)
        val alarms = shadowOf(activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        assertNotNull(alarms.nextScheduledAlarm)
        clickRow(activity, R.string.settings_signout)
        confirm(activity, 3000)
        assertEquals("landingPage", destination(activity))
        assertNull(alarms.nextScheduledAlarm)
        assertFalse(Config.isValidAuthData)
    }

    @Test
    fun turningAConsentOffAsksFirst() {
        openSettings()
        clickRow(activity, R.string.settings_app)
        clickRow(activity, R.string.settings_app_consent)
        assertTrue(Config.isRidingDataCollection)
        clickRow(activity, R.string.settings_app_data_collection)
        assertNotNull(SettingsHost.dialog(activity))
        assertTrue(Config.isRidingDataCollection)
        confirm(activity)
        assertFalse(Config.isRidingDataCollection)
        // turning it on again asks nothing
        clickRow(activity, R.string.settings_app_physical_attributes)
        confirm(activity)
        clickRow(activity, R.string.settings_app_physical_attributes)
        assertNull(SettingsHost.dialog(activity))
        assertTrue(Config.isPhysicalAttributesAvailable)
        back(activity)
        back(activity)
        assertFalse(settings.ridingDataConsent)
        assertTrue(settings.personalDataConsent)
    }

    @Test
    fun bleAccessoryScanShowsTheFoundHeartRateMonitor() {
        openSettings()
        go(activity, R.id.action_settings_to_bleDevice)
        assertEquals("bleDevicePage", destination(activity))
        // The 2000 ms pump gives the scan time to find the monitor, and the latest toast must name
        // the device found.
        clickRow(activity, "Heart Rate Monitor", 2000)
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("name=HRM Stand-in"))
    }
}
