/*
 * Sends Firebase Analytics events built from the app's Config state and from call arguments. The
 * object gets its FirebaseAnalytics instance from App.context the first time it is used. Its init
 * block then sets the analytics user id from Config.tokenData when that is non-null. Each log
 * method builds a fresh Bundle, and most of them add the current wheel's BLE name under
 * "wheel_name". They then pass the event name and bundle to sendEvent, which logs both and
 * forwards them. sendScreen goes around sendEvent and records the current screen instead.
 */
package com.galmetia.smartwheel.helper

import android.app.Activity
import android.os.Bundle

import com.galmetia.smartwheel.App
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.utils.DateTime
import com.google.firebase.analytics.FirebaseAnalytics

object AnalyticManager {

    private const val TAG = "AnalyticManager"

    /**
     * This is created on first access of the object, so App.context must already be set by then.
     * Every event, screen and the user id go through this one instance.
     */
    private val firebaseAnalytics = FirebaseAnalytics.getInstance(App.context)

    private fun sendEvent(
        event: String,
        bundle: Bundle
    ) {
        // The debug log prints the whole bundle before Firebase receives it, which lets a
        // maintainer check the exact keys and values sent.
        L.d(TAG, "send Event $event, bundle $bundle")
        firebaseAnalytics.logEvent(event, bundle)
    }

    /**
     * When no token is stored, nothing happens and the user id stays unset. The only caller is
     * init, so a token that arrives later is not applied here.
     */
    private fun setUserId() {
        Config.tokenData?.let {
            firebaseAnalytics.setUserId(it.userId)
        }
    }

    fun logDailyRiding() {
        val event = "daily_riding_info"
        val dailyRide = Config.dailyRide
        val distance = dailyRide.distance
        val duration = dailyRide.duration
        val batteryConsumption = dailyRide.batteryConsumption
        val calories = dailyRide.calories
        val bundle = Bundle()
        bundle.putInt("distance", distance)
        bundle.putInt("duration", duration)
        bundle.putInt("battery_consumption", batteryConsumption)
        // Calories is the one Double in this event; distance, duration and battery consumption are
        // sent as Ints.
        bundle.putDouble("calories", calories)
        // With no current wheel this is null, and putString stores the null under the key rather
        // than leaving it out.
        bundle.putString("wheel_name", Config.currentWheel?.wheelBLEName)

        sendEvent(event, bundle)
    }

    fun logDarkThemeChange() {
        val event = "dark_theme_change"
        val bundle = Bundle()
        val theme = Config.appDarkMode
        bundle.putString("theme", theme.paramValue)
        bundle.putString("wheel_name", Config.currentWheel?.wheelBLEName)

        sendEvent(event, bundle)
    }

    fun logDashboardDataReset() {
        val event = "dashboard_reset_data"
        val dateTime = DateTime()
        val bundle = Bundle()
        // The hour is sent as a string, so an hour of 14 arrives as "14" and not as a number.
        bundle.putString("when", dateTime.hourOfDay().toString())
        bundle.putString("wheel_name", Config.currentWheel?.wheelBLEName)

        sendEvent(event, bundle)
    }

    fun logDashboardInfoSet() {
        val event = "dashboard_information_set"
        val bundle = Bundle()

        // Each dashboard slot is sent by its paramValue, in the order center, left, right.
        bundle.putString("primary", Config.dashboardCenter.paramValue)
        bundle.putString("sub_info_one", Config.dashboardLeft.paramValue)
        bundle.putString("sub_info_two", Config.dashboardRight.paramValue)
        bundle.putString("wheel_name", Config.currentWheel?.wheelBLEName)

        sendEvent(event, bundle)
    }

    fun logDataCollectionAgree(agree: Boolean) {
        val event = "data_collection_agree"
        val bundle = Bundle()
        // The boolean is sent as the string "true" or "false" and not as a Bundle boolean. This
        // event has no wheel name.
        bundle.putString("agree", if (agree) "true" else "false")

        sendEvent(event, bundle)
    }

    fun logDeactivate(success: Boolean) {
        val event = "deactivate"
        val bundle = Bundle()
        // The outcome is sent as "success" or "failure".
        bundle.putString("result", if (success) "success" else "failure")
        bundle.putString("wheel_name", Config.currentWheel?.wheelBLEName)

        sendEvent(event, bundle)
    }

    fun logFirmwareInfo() {
        val event = "firmware_info"
        val bundle = Bundle()
        val version = Config.ecuFWVersion
        bundle.putString("version", version)
        bundle.putString("wheel_name", Config.currentWheel?.wheelBLEName)

        sendEvent(event, bundle)
    }

    fun logFotaComplete(
        duration: Long,
        from: String,
        to: String
    ) {
        val event = "fota_complete"
        val bundle = Bundle()
        // The duration is stored as a Long, unlike the Int durations in the riding events.
        bundle.putLong("duration", duration)
        bundle.putString("from", from)
        bundle.putString("to", to)
        bundle.putString("wheel_name", Config.currentWheel?.wheelBLEName)

        sendEvent(event, bundle)
    }

    fun logFotaFail() {
        val event = "fota_fail"
        val bundle = Bundle()
        bundle.putString("wheel_name", Config.currentWheel?.wheelBLEName)

        sendEvent(event, bundle)
    }

    fun logLastRiding(
        distance: Int,
        battery: Int,
        duration: Int
    ) {
        val event = "last_riding"
        val bundle = Bundle()

        bundle.putInt("distance", distance)
        bundle.putInt("battery", battery)
        bundle.putInt("duration", duration)
        bundle.putString("wheel_name", Config.currentWheel?.wheelBLEName)

        sendEvent(event, bundle)
    }

    fun logLock() {
        val event = "lock"
        val bundle = Bundle()
        bundle.putString("wheel_name", Config.currentWheel?.wheelBLEName)
        // The flag is read from Config when this runs, so it reports whatever Config holds at that
        // moment.
        val enable = Config.isLockEnable
        bundle.putString("enable_lock", if (enable) "true" else "false")

        sendEvent(event, bundle)
    }

    fun logLockOptionChange() {
        val event = "lock_option_change"
        val bundle = Bundle()
        val enable = Config.isLockEnable
        // This is the same flag that logLock reads, but here it is sent as "enable" or "disable"
        // under "setting".
        bundle.putString("setting", if (enable) "enable" else "disable")
        bundle.putString("wheel_name", Config.currentWheel?.wheelBLEName)

        sendEvent(event, bundle)
    }

    fun logPairing(method: String, result: String) {
        val event = "pairing"
        val bundle = Bundle()
        bundle.putString("type", method)
        bundle.putString("result", result)
        bundle.putString("wheel_name", Config.currentWheel?.wheelBLEName)

        sendEvent(event, bundle)
    }

    fun logRidingStart(mode: String, battery: Int) {
        val event = "riding"
        val dateTime = DateTime()
        val bundle = Bundle()

        // The start hour is a string, as in logDashboardDataReset. The battery value stays an Int.
        bundle.putString("when", dateTime.hourOfDay().toString())
        bundle.putString("mode", mode)
        bundle.putInt("battery", battery)
        bundle.putString("wheel_name", Config.currentWheel?.wheelBLEName)

        sendEvent(event, bundle)
    }

    fun logRidingWarning(type: String) {
        val event = "riding_warning"
        val bundle = Bundle()
        bundle.putString("type", type)
        bundle.putString("wheel_name", Config.currentWheel?.wheelBLEName)

        sendEvent(event, bundle)
    }

    fun logSwitchRidingMode(from: String, to: String) {
        val event = "mode_switch"
        val bundle = Bundle()
        bundle.putString("from", from)
        bundle.putString("to", to)
        bundle.putString("wheel_name", Config.currentWheel?.wheelBLEName)

        sendEvent(event, bundle)
    }

    fun logUpdateDataCollectionPersonalization(agree: Boolean) {
        val event = "update_data_collection_personalization"
        val bundle = Bundle()

        // enable is simply agree; the result is "true" or "false".
        val enable = agree
        bundle.putString("agree", if (enable) "true" else "false")

        sendEvent(event, bundle)
    }

    fun logUpdateDataCollectionRidingData(agree: Boolean) {
        val event = "update_data_collection_riding_data"
        val bundle = Bundle()
        // Like the personalization event, this sends no wheel name.
        bundle.putString("agree", if (agree) "true" else "false")

        sendEvent(event, bundle)
    }

    fun logUserSetting() {
        val event = "user_setting"
        val bundle = Bundle()

        // This event snapshots all the listed Config settings in one bundle, using each setting's
        // paramValue.
        bundle.putString("measure_unit", Config.measureUnit.paramValue)
        bundle.putString("auto_lock", Config.autoLockMode.paramValue)
        bundle.putString("lock_option", Config.lockOption.paramValue)
        bundle.putString(
            "dashboard_information_primary",
            Config.dashboardCenter.paramValue
        )
        bundle.putString(
            "dashboard_information_sub_info_one",
            Config.dashboardLeft.paramValue
        )
        bundle.putString(
            "dashboard_information_sub_info_two",
            Config.dashboardRight.paramValue
        )
        bundle.putString("dark_theme", Config.appDarkMode.paramValue)
        bundle.putString("motor_volume", Config.motorVolume.paramValue)
        // The region uses name where the other settings use paramValue.
        bundle.putString("using_region", Config.usingRegion.name)
        bundle.putString("wheel_name", Config.currentWheel?.wheelBLEName)

        sendEvent(event, bundle)
    }

    /**
     * This is the one region event, and it carries no wheel name.
     */
    fun logUsingRegionChanged(from: String, to: String) {
        val event = "using_region_change"
        val bundle = Bundle()
        bundle.putString("from", from)
        bundle.putString("to", to)
        sendEvent(event, bundle)
    }

    fun sendScreen(activity: Activity, screen: String) {
        L.d(TAG, "send screen activity: $activity, screen: $screen")
        // The screen string is passed as both the screen name and the class override.
        firebaseAnalytics.setCurrentScreen(activity, screen, screen)
    }

    /**
     * This runs after firebaseAnalytics is initialized, because it is declared later in the
     * object.
     */
    init {
        setUserId()
    }
}
