/*
 * Runs the ride lifecycle for the connected wheel. Distance reports build Config.currentRide, and
 * each way a ride ends goes through finishRiding: wheel off, disconnection, idle, logout, manual
 * reset or unpair. finishRiding stamps endTime, checks the Google Fit upload and adds the ride's
 * distance to Config.distanceUploadCache. stopSessionAndSyncDistance then folds the ride into
 * Config.dailyRide, launches the server upload and starts a fresh currentRide. Hub commands
 * through SwxServBinder are posted on handler 500 ms later. Most shared state lives in Config,
 * while uploadingDistance and uploadJob link the background upload to later calls.
 */
package com.galmetia.smartwheel.model

import android.os.Handler
import com.galmetia.smartwheel.App
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.data.entities.DailyRideRecord
import com.galmetia.smartwheel.data.entities.RidingSession
import com.galmetia.smartwheel.data.enums.FinishRideReason
import com.galmetia.smartwheel.data.enums.MotorMode
import com.galmetia.smartwheel.data.enums.UsingRegion
import com.galmetia.smartwheel.googlefit.FitActionRequestCode
import com.galmetia.smartwheel.googlefit.GoogleFitManager
import com.galmetia.smartwheel.helper.AnalyticManager
import com.galmetia.smartwheel.helper.EncryptManager
import com.galmetia.smartwheel.helper.makeChargingNotification
import com.galmetia.smartwheel.helper.Utils
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.service.SwxServBinder
import com.galmetia.smartwheel.ui.viewinterface.IMainPageView
import com.galmetia.smartwheel.utils.ChargeAlarmReceiver
import com.galmetia.smartwheel.utils.DateTime
import com.galmetia.smartwheel.webapi.RetrofitClient
import java.util.Date
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// The number of seconds in a minute
private const val SIXTY_SECONDS = 60

// The number of milliseconds in a minute
private const val ONE_MINUTES_MILLISECONDS = 60000

/**
 * Ten minutes, 600,000 ms.
 */
private const val TEN_MINUTES_MILLISECONDS = ONE_MINUTES_MILLISECONDS * 10
/**
 * Thirty minutes, 1,800,000 ms, the same span onConnected and finishForIdle test with literals.
 */
private const val THIRTY_MINUTES_MILLISECONDS = TEN_MINUTES_MILLISECONDS * 3

private const val TAG = "EeyoBehavior"

object EeyoBehavior {

    /**
     * checkBatterLevel turns on eco mode at or below this percentage, but only on the reading that
     * crosses it from above.
     */
    const val LOW_BATTERY_LEVEL_THRESHOLD = 20

    /**
     * Set only in uploadGoogleFit, to a copy of currentRide taken before the ride is reset;
     * reading it before the first finishRiding throws UninitializedPropertyAccessException.
     */
    lateinit var ridingSession: RidingSession

    /**
     * The previous day's totals, saved by checkDailyDataReset before dailyRide is replaced;
     * dailyDistance and dailyDuration fall back to them while today's sums are 0.
     */
    var lastDailyDistance: Int = 0
    var lastDailyDuration: Int = 0

    /**
     * -1 means no reading yet, and checkBatterLevel skips the comparison while either value is -1.
     */
    var previousBatteryLevel: Int = -1

    /**
     * Handler() binds to the Looper of the thread that first touches EeyoBehavior, so that thread
     * needs a Looper, and every delayed hub command runs there.
     */
    val handler = Handler()

    /**
     * The latest upload launched; each launch overwrites it, and logout joins it before clearing
     * preferences.
     */
    private var uploadJob: Job? = null

    // Distance of the uploads still running; it stays in the cache until the server takes it.
    private val uploadingDistance = AtomicInteger()

    private fun startSession(startTime: Long) {
        Config.currentRide = RidingSession(startTime = startTime)
    }

    /**
     * The upload uses the accumulated cache, not only this ride, less what a running upload
     * carries: the cache is reduced only after a successful upload, so a failed upload's distance
     * is sent again with the next ride. Daily totals are added only when that amount is positive,
     * and the current ride is reset either way.
     */
    fun stopSessionAndSyncDistance() {
        // Example: a cache of 500 with a 200 upload still running gives 300 to send. If that 200
        // upload then fails, the cache stays 500 and the next call sends all of it plus the new
        // ride.
        val totalDistance = Config.distanceUploadCache - uploadingDistance.get()
        if (totalDistance > 0) {
            // Update daily total data
            val currentSession = Config.currentRide

            // The daily totals take the closed ride only when something is pending upload, so with
            // nothing pending dailyRide is left as it was.
            Config.dailyRide = Config.dailyRide.apply {
                calories += currentSession.calories
                distance += currentSession.adjustedDistance
                duration += currentSession.totalDuration
            }

            // Counted before the launch, so a call made while this upload runs subtracts it and
            // does not send it twice.
            uploadingDistance.addAndGet(totalDistance)
            uploadJob = GlobalScope.launch {
                uploadRidingDistance(totalDistance)
                // Runs after every attempt, whether it succeeds or fails, because
                // uploadRidingDistance catches its exceptions.
                uploadingDistance.addAndGet(-totalDistance)
            }

            AnalyticManager.logLastRiding(totalDistance, previousBatteryLevel, currentSession.totalDuration)
        }

        Config.currentRide = RidingSession.make()
    }

    /**
     * Requests the Fit insert only when endTime is more than 600,000 ms after startTime,
     * totalDuration is over 60 s and Config.activity is non-null. Example: 10:00 to 10:12 is
     * 720,000 ms, so a ride with totalDuration 90 is sent, while 10:00 to 10:09 is skipped.
     */
    private fun uploadGoogleFit(reason: FinishRideReason) {
        val activity = Config.activity

        // Copied because stopSessionAndSyncDistance replaces Config.currentRide right after this
        // returns.
        ridingSession = Config.currentRide.copy()

        val interval = ridingSession.endTime - ridingSession.startTime
        L.w(TAG, "uploadGoogleFit > reason=$reason, startTime=${Date(ridingSession.startTime)}, endTime=${Date(ridingSession.endTime)}, interval=${interval / 1000}, riding duration=${ridingSession.totalDuration}s")

        // Upload Google Fit when riding over 10 min
        if (interval > 600_000) {
            // Upload Google Fit when riding over 1 min
            if (ridingSession.totalDuration > 60 && activity != null) {
                L.w(TAG, "uploadGoogleFit > checkPermissionsAndRun++++++")
                GoogleFitManager.getInstance(activity)?.checkPermissionsAndRun(FitActionRequestCode.INSERT_AND_VERIFY_SESSION)
            }
        }
    }

    /**
     * Starts a ride at the current time if none has begun, then replaces the distance rather than
     * adding to it: calls with 100 and then 150 leave a distance of 150.
     */
    fun updateSessionDistance(distanceUpdate: Int) {
        if (Config.currentRide.startTime == 0L)
            startSession(Date().time)

        // Update distance for session
        var currentSession = Config.currentRide

        if (currentSession.startTime > 0) {
            currentSession = currentSession.apply {
                distance = distanceUpdate
            }
        }

        L.d(TAG, "updateCurrentDistance ++++++++++++++++++ > startTime=${Date(currentSession.startTime)} currentDistance=${currentSession.distance},  totalDistance=${Config.totalDistance}")
        Config.currentRide = currentSession
    }

    /**
     * Example: 21 then 20 turns on eco mode, but 20 then 15 does nothing, so it fires once per
     * downward crossing and never on the first reading.
     */
    private fun checkBatterLevel(view: IMainPageView, batteryLevel: Int) {
        // To witness battery level dropping meet the threshold
        if (previousBatteryLevel != -1 && batteryLevel != -1 && batteryLevel <= LOW_BATTERY_LEVEL_THRESHOLD &&
            previousBatteryLevel > LOW_BATTERY_LEVEL_THRESHOLD) {
            view.enableEcoMode()
            AnalyticManager.logRidingWarning("low_battery")
        }
    }

    /**
     * A record from an earlier day is closed out first, and the speed limit and motor mode reach
     * the hub 500 ms later.
     */
    fun readyToGo() {
        // Reset daily ride record when it is not from today
        checkDailyDataReset()

        handler.postDelayed({
            // Init setting
            SwxServBinder.doSetSpeedLimit(Config.usingRegion.limit.value)
            SwxServBinder.doSetMotorMode(Config.motorMode.mode)
        }, 500L)
    }

    /**
     * When dailyRide is not from today, saves its distance and duration as the last daily values,
     * starts a new record and clears isChargeRemindTriggered so the reminder can fire again.
     */
    private fun checkDailyDataReset() {
        val dateTime = DateTime(Config.dailyRide.timestamp)
        L.d(TAG, "resetDailyRidingData > datetime: ${dateTime.date()}, isToday: ${dateTime.isToday()}")

        if (!dateTime.isToday()) {
            AnalyticManager.logDailyRiding()

            lastDailyDistance = Config.dailyRide.distance
            lastDailyDuration = Config.dailyRide.duration
            Config.dailyRide = DailyRideRecord.make()
            Config.isChargeRemindTriggered = false
        }
    }

    /**
     * finishRiding runs first on the caller's thread, so dailyRide already holds any totals it
     * added when handleChargeReminder stores it on the IO dispatcher.
     */
    fun stopRidingByWheelOff(batteryRemain: Int) {
        finishRiding(FinishRideReason.WHEEL_OFF)
        CoroutineScope(Dispatchers.IO).launch {
            handleChargeReminder(batteryRemain)
        }
    }

    /**
     * An endTime already set is kept, for example the one stored by onDisconnected, so a ride
     * closed later by onConnected ends when the link dropped.
     */
    fun finishRiding(reason: FinishRideReason) {
        // Set endTime by finishRiding caller behavior
        if (Config.currentRide.endTime == 0L) {
            Config.currentRide = Config.currentRide.apply {
                endTime = Date().time
            }
        }

        // Upload Google Fit
        uploadGoogleFit(reason)

        // Upload and update totalDistance record and reset currentRide
        Config.distanceUploadCache = Config.distanceUploadCache + Config.currentRide.distance
        // Must follow the cache update above, which it reads, and uploadGoogleFit, because it
        // replaces Config.currentRide.
        stopSessionAndSyncDistance()

        // Refresh riding info and reset the hub's riding history
        handler.postDelayed({
            SwxServBinder.getRidingInfo()
            SwxServBinder.doResetRidingHistory()
        }, 500L)
    }

    fun onBatteryLoading() {
        handler.postDelayed({
            SwxServBinder.getBatteryLevel(null)
        }, 1000L)
    }

    fun onBatteryLevelGot(view: IMainPageView, batteryLevel: Int) {
        checkBatterLevel(view, batteryLevel)
        // Stored only after the check, so the next check compares against this reading.
        previousBatteryLevel = batteryLevel
    }

    /**
     * 500 ms later, the first connection only clears the hub history. A later one finishes a ride
     * that has duration if the link was down 30 minutes or more: a disconnect at 10:00 and a
     * reconnect at 10:45 ends the ride with the 10:00 endTime. The settings are pushed every time.
     */
    fun onConnected() {
        // Connected state
        handler.postDelayed({
            if (!Config.hasFirstConnected) {
                Config.hasFirstConnected = true
                SwxServBinder.doResetRidingHistory() // Clear hub record on the first connection
            } else if (Config.currentRide.totalDuration > 0 && Date().time - Config.disconnectTimestamp >= (30 * 60 * 1000)) {
                finishRiding(FinishRideReason.DISCONNECTION)
            }

            // Set speed limit from setting
            SwxServBinder.doSetSpeedLimit(Config.usingRegion.limit.value)

            // Set motor mode from setting
            SwxServBinder.doSetMotorMode(Config.motorMode.mode)

            // Controller
            SwxServBinder.doLockerDisable(Config.lockOption.disable)
            SwxServBinder.setAutoLockTimer(Config.autoLockMode.secondToHub)
        }, 500L)
    }

    /**
     * endTime is set only if the ride has none, but disconnectTimestamp is updated on every
     * disconnect for the 30-minute test in onConnected.
     */
    fun onDisconnected() {
        val timeNow = Date().time
        if (Config.currentRide.endTime == 0L) {
            Config.currentRide = Config.currentRide.apply {
                endTime = timeNow
            }
        }
        Config.disconnectTimestamp = timeNow
    }

    /**
     * The cleanup coroutine waits for the upload started by finishRiding before emptying the daily
     * table and preferences, so the upload's Config writes come first. File deletion, disconnect
     * and release run at once.
     */
    fun logout() {
        finishRiding(FinishRideReason.LOGOUT)

        // Captured right after finishRiding may have replaced it, so the wait targets this
        // logout's upload.
        val pendingUpload = uploadJob
        CoroutineScope(Dispatchers.IO).launch {
            pendingUpload?.join()
            // Clean db tables
            AppDatabase.getDatabase(App.context).dailyRideRecordDao().nukeTable()

            Config.cleanAllPreference()
        }

        // Clean cache files
        Utils.deleteAll(App.context.filesDir)
        Utils.deleteAll(App.context.externalCacheDir)

        SwxServBinder.doDisconnect()

        EncryptManager.getInstance().release()
    }

    /**
     * Stores today's record, then takes the largest batteryConsumption from loadLastSevenRides.
     * fold starts at 0, so with no rows only a batteryRemain of 0 or less qualifies. Example:
     * consumptions of 12, 25 and 18 give 25, so a batteryRemain of 22 triggers the reminder and 30
     * does not.
     */
    suspend fun handleChargeReminder(batteryRemain: Int) {
        val db = AppDatabase.getDatabase(App.context).dailyRideRecordDao()
        db.insert(Config.dailyRide)

        val histories = db.loadLastSevenRides()
        L.d(TAG, "handleChargeReminder > dailyRideRecordDao size : ${histories.size}").apply {
            histories.forEach { historyItem ->
                L.d(TAG, "handleChargeReminder > dailyRideRecordDao record : $historyItem")
            }
        }

        val hourOfDay = DateTime().hourOfDay()
        val maxBatteryConsumption = histories.fold(0) { max, item -> max.coerceAtLeast(item.batteryConsumption) }

        L.d(TAG, "handleChargeReminder > hourOfDay : $hourOfDay, maxBatteryConsumption: $maxBatteryConsumption, batteryRemain: $batteryRemain, isChargeRemindTriggered: ${Config.isChargeRemindTriggered}")

        val isRemain30Perc = batteryRemain <= maxBatteryConsumption
        // alwaysChargingReminder bypasses both the threshold and isChargeRemindTriggered.
        // Otherwise that flag, cleared on a new day by checkDailyDataReset, allows only one
        // reminder.
        if (Config.alwaysChargingReminder || (isRemain30Perc && !Config.isChargeRemindTriggered)) {
            // hourOfDay 0 falls in the late group, so at 00:30 the notification shows at once
            // instead of being scheduled.
            if (hourOfDay < 21 && hourOfDay != 0) {
                // Before 21:00, schedule the charge alarm
                ChargeAlarmReceiver.setChargeAlarm(App.context)
            } else {
                // From 21:00 until 00:59, trigger the notification immediately
                L.d(TAG, "handleChargeReminder > trigger Charging Reminder !!")
                with(App.context) {
                    val title = getString(R.string.charging_reminder_title)
                    val message = getString(R.string.charging_reminder_msg)
                    makeChargingNotification(this, message, title)
                }
            }

            Config.isChargeRemindTriggered = true
        }
    }

    /**
     * dailyRide is replaced after finishRiding, so the totals just added for this ride are dropped
     * too and the dashboard starts from zero.
     */
    fun onManualRidingReset() {
        finishRiding(FinishRideReason.MANUAL_RESET)
        Config.dailyRide = DailyRideRecord.make()

        AnalyticManager.logDashboardDataReset()
    }

    /**
     * The hub commands that finishRiding posts 500 ms later run after doDisconnect below has
     * already been called.
     */
    fun onBikeDeactivated() {
        Config.isPairingCompleted = false
        Config.motorMode = MotorMode.SPORT
        Config.speedLimitCount = 0
        Config.lastCheckFotaUpdate = 0

        Config.clearCurrentWheel()
        finishRiding(FinishRideReason.UNPAIR_WHEEL)
        SwxServBinder.doDisconnect()

        AnalyticManager.logDeactivate(true)
        ChargeAlarmReceiver.cancelAlarm(App.context)
    }

    /**
     * Any region change moves COMMUTER to SPORT, both in Config and on the hub, before the new
     * speed limit is sent.
     */
    fun onUsingRegionUpdated(region: UsingRegion) {
        if (Config.motorMode == MotorMode.COMMUTER) {
            Config.motorMode = MotorMode.SPORT
            SwxServBinder.doSetMotorMode(MotorMode.SPORT.mode)
        }
        Config.usingRegion = region
        SwxServBinder.doSetSpeedLimit(region.limit.value)
    }

    fun onFotaUpdateCompleted() {
        Config.motorMode = MotorMode.SPORT
        Config.lastCheckFotaUpdate = 0
    }

    /**
     * Example: after a day change with no riding yet, 0 + 0 falls back to the previous day's
     * distance.
     */
    fun dailyDistance(): Int {
        val dailyDistance = Config.dailyRide.distance + Config.currentRide.distance
        return if (dailyDistance == 0) lastDailyDistance else dailyDistance
    }

    fun dailyDuration(): Int {
        // Adds the current ride's totalDuration and activeDuration to the stored duration, and a
        // sum of 0 falls back to lastDailyDuration.
        val dailyDuration = Config.dailyRide.duration + Config.currentRide.totalDuration + Config.currentRide.activeDuration
        return if (dailyDuration == 0) lastDailyDuration else dailyDuration
    }

    /**
     * Finishes the ride only while the wheel is not off and the idle time is at least 1,800,000
     * ms, and returns whether it did; 1,799,999 returns false.
     */
    fun finishForIdle(idleTimeInMillis: Long): Boolean {
        val shouldReset = !Config.eeyoWheelOff && idleTimeInMillis >= 1_800_000
        if (shouldReset) {
            finishRiding(FinishRideReason.IDLE_TIMEOUT)
        }
        return shouldReset
    }

    fun agreeCollectBodyData() {
        Config.isRidingDataCollection = true
        Config.isPhysicalAttributesAvailable = true
        Config.agreedExperienceOptimization = true
        Config.setFromEOToWeightHeight(true)
        Config.userSettingsSyncNeeded = true
    }

    /**
     * Catches every Exception, so the launching coroutine always reaches its uploadingDistance
     * decrement.
     */
    private suspend fun uploadRidingDistance(distance: Int) {
        try {
            // Upload the session's riding distance
            val response = RetrofitClient.service.updateRidingDistance(RidingDistance(distance))
            if (response.isSuccessful) {
                // Server record update onSuccess
                L.d(TAG, "finishRiding onSuccess > distance=$distance,  totalDistance=${Config.totalDistance}")

                // Only a successful response takes the distance out of the cache and adds it to
                // totalDistance; failures and exceptions leave it for the next upload.
                Config.distanceUploadCache = Config.distanceUploadCache - distance
                Config.totalDistance = Config.totalDistance + distance
            } else {
                L.e(TAG, "finishRiding fail: ${response.message()}")
            }
        } catch (e: Exception) {
            L.e(TAG, "finishRiding exception: ${Utils.getStackTrace(e)}")
        }
    }
}
