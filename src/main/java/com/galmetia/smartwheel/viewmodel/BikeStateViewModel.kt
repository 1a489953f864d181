/*
 * Turns smart-wheel service callbacks into MvRx BikeState updates and into the ride totals kept in
 * Config. The binder callback switches on the command code. It is registered by initialState and
 * removed in onCleared. Connection events, battery level, charging state, ECU power status, motor
 * pack info and error codes each copy new fields into the state. Motor pack info also advances the
 * current RidingSession through collectRidingData. Network work (settings sync, firmware update
 * check, profile download, critical error upload) runs through a private launchDataLoad that logs
 * failures instead of publishing them. Config is shared mutable state, touched from the callback,
 * the handler and those coroutines.
 */
package com.galmetia.smartwheel.viewmodel

import android.os.Handler
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.airbnb.mvrx.BaseMvRxViewModel
import com.airbnb.mvrx.MvRxViewModelFactory
import com.airbnb.mvrx.ViewModelContext
import com.galmetia.smartwheel.App
import com.galmetia.smartwheel.RootActivity
import com.galmetia.smartwheel.data.entities.BikeState
import com.galmetia.smartwheel.data.entities.EeyoError
import com.galmetia.smartwheel.data.entities.RidingSession
import com.galmetia.smartwheel.data.enums.ChargingState
import com.galmetia.smartwheel.helper.AnalyticManager
import com.galmetia.smartwheel.helper.EeyoFormula
import com.galmetia.smartwheel.helper.Utils
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.model.EeyoBehavior
import com.galmetia.smartwheel.repository.MainRepository
import com.galmetia.smartwheel.service.SwxServBinder
import com.galmetia.smartwheel.service.SwxServBinderCallBack
import com.galmetia.smartwheel.ui.MainPage
import com.galmetia.smartwheel.utils.getDistanceMeter
import com.galmetia.smartwheel.utils.getSpeed
import com.galmetia.smartwheel.utils.getSpeedKPH
import com.galmetia.smartwheel.webapi.model.HttpResponse
import galmetia.com.smartwheelsdk.EcuLockStatus
import galmetia.com.smartwheelsdk.McuPowerStatus
import java.util.Arrays
import java.util.Date
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private const val TAG = "BikeStateViewModel"
private const val STILL_THRESHOLD = 6000

class BikeStateViewModel(initialState: BikeState) : BaseMvRxViewModel<BikeState>(initialState,false) {

    /**
     * Filled by App.appComponent.inject in init, so it is usable only after that call; fotaUpdate
     * and the settings sync in init depend on this order.
     */
    @Inject lateinit var mainRepository: MainRepository
    val fotaUpdate: LiveData<HttpResponse.FotaCheckUpdateOutData>

    private val _eeyoError = MutableLiveData<EeyoError>()
    val eeyoError: LiveData<EeyoError>
        get() = _eeyoError

    /**
     * Epoch milliseconds of the last isStill refresh. It starts at construction time, so the first
     * refresh comes only after the 6000 ms window has passed.
     */
    private var stillTimer : Long = 0
    /**
     * Created in init with the no-argument Handler(), which binds to the constructing thread's
     * Looper. The certification branch posts its auto-unlock work here.
     */
    private lateinit var handler: Handler

    /**
     * Limits the firmware update check to once per connection; the disconnect branch clears it so
     * the next firmware version reply checks again.
     */
    private var isFotaChecked = false
    /**
     * Time of the previous collectRidingData sample; 0 means no previous sample, which gives a
     * calorie ratio of 1.0. Reset to 0 whenever the ECU power status reports ON or OFF.
     */
    private var lastTimestamp = 0L

    private val swxServiceBinderCallback = object : SwxServBinderCallBack(1, 0) {
        override fun onSmartWheelCommandSub(cmd: Int, data: IntArray) {
            val ds = Arrays.toString(data)
            L.i("BikeStateViewModel", " onSmartWheelCommandSub cmd = " + cmd + ", data = " + ds)
            // Each branch reads fixed positions of data, so a command delivered with fewer values
            // than its branch reads throws an index exception.
            when(cmd) {
                2000 -> {
                    L.i("BikeStateViewModel", "BLE_STATE: ${data[0]} (2001 connect, 2002 disconnect)")
                    // Only 2001 counts as connected; any other BLE state value clears
                    // btConnected.
                    setState { copy(btConnected = (data[0] == 2001)) }
                }
                // updateRidingDistance only launches a coroutine, so the state is marked connected
                // right away while the profile download runs in the background.
                110000 -> {
                    L.i("BikeStateViewModel", "device connected")
                    updateRidingDistance()
                    setState { copy(btConnected = true, debugMessage = "onConnected") }
                    EeyoBehavior.onConnected()
                }
                110001 -> {
                    L.i("BikeStateViewModel", "device disconnected")
                    isFotaChecked = false
                    // Passing rpm 0 closes the active segment: with no endTime yet, activeDuration
                    // is folded into totalDuration and endTime is stamped. The ride saved here
                    // therefore stops accruing time.
                    Config.currentRide = collectRidingData(0, 0)
                    setState {
                        copy(btConnected = false,
                            adjustBattery = -1,
                            chargingState = ChargingState.NO_CHARGING,
                            debugMessage = "onDisConnected")
                    }
                    EeyoBehavior.onDisconnected()
                }
                1802 -> {
                    L.i("BikeStateViewModel",
                        "set security key ${if (data[0] == 0x0) "OK" else "Fail"}" )
                    // certificated is true only for result 0; any other value marks the key change
                    // as failed.
                    setState { copy(certificated = data[0] == 0x0, debugMessage = "set changeKey: ${ if (data[0] == 0x0) "OK" else "Fail"}") }
                }
                1006 -> {
                    if (data[0] == 0x0) {
                        // On a pass the auto-unlock work is posted to handler. sAutoUnlock is
                        // cleared before doWheelOn, so one certification turns the wheel on at
                        // most once. getEcuState runs 5000 ms later, and its reply arrives as the
                        // ECU status command handled below.
                        handler.post(object : Runnable {
                            override fun run() {
                                L.d("BikeStateViewModel", "REMOTE_CONTROL_RESULT: certification pass, sAutoUnlock = ${MainPage.sAutoUnlock}")
                                if (MainPage.sAutoUnlock) {
                                    MainPage.sAutoUnlock = false
                                    SwxServBinder.doWheelOn()
                                    handler.postDelayed(Runnable { SwxServBinder.getEcuState() }, 5000L)
                                }
                            }
                        })
                    } else
                        L.d("BikeStateViewModel", "REMOTE_CONTROL_RESULT: certification fail")
                }
                12001 -> {
                    val rawBattery = data[0]
                    val adjustBattery = EeyoFormula.calculateBattery(rawBattery)
                    // A -1 reading skips calculateBatteryConsumption, so Config.lastRawBattery is
                    // not overwritten by a loading value.
                    if (adjustBattery == -1)
                        EeyoBehavior.onBatteryLoading()
                    else
                        calculateBatteryConsumption(rawBattery)

                    // Average speed comes from the day's distance and duration kept by
                    // EeyoBehavior. It is recomputed on every battery reading so the range
                    // estimate follows the latest ride data.
                    val avgSpeed =  getSpeedKPH(EeyoBehavior.dailyDistance(), EeyoBehavior.dailyDuration())
                    L.i("BikeStateViewModel",
                        "get battery level > rawBattery: $rawBattery, lastRawBattery: " +
                                    "${Config.lastRawBattery}, avgSpeed: $avgSpeed, daily batteryConsumption: ${Config.dailyRide.batteryConsumption}")

                    setState {
                        // Any battery packet implies a live link, so btConnected is forced true
                        // here and in the other data branches.
                        copy(btConnected = true,
                            rawBattery = rawBattery,
                            adjustBattery = adjustBattery,
                            avgSpeed = avgSpeed,
                            rangeEstimateMeter = EeyoFormula.rangeEstimateMeter(adjustBattery, rawBattery, avgSpeed))
                    }
                }
                13009 -> {
                    L.i("BikeStateViewModel",
                        "get assist level ${data[0]}, regen level ${data[1]}" )

                    // Only the regen level (data[1]) is stored; the assist level in data[0] is
                    // logged and dropped.
                    setState {
                        copy(btConnected = true,
                            regenLevel = data[1])
                    }
                }
                12005 -> {
                    L.i("BikeStateViewModel",
                        "get charging state: ${data[0]} (0: no charging, 1: charging, 2: charge finish, 3: charge without current)" )

                    setState {
                        copy(btConnected = true,
                            chargingState = ChargingState.fromInt(data[0]))
                    }
                }
                11001 -> {
                    val result = data[0]
                    val lockStatus = EcuLockStatus.fromValue(data[1])
                    val powerStatus = McuPowerStatus.fromValue(data[2])
                    L.d("BikeStateViewModel",
                        "get ECU current status > result: $result" +
                                    ", lockStatus: ${lockStatus}" +
                                    ", powerStatus: ${powerStatus}" )

                    // Power ON starts the motor pack info stream and power OFF stops it.
                    // lastTimestamp is reset in both cases, so the first calorie sample after the
                    // change uses ratio 1.0. readyToGo and stopRidingByWheelOff are called only
                    // when Config.eeyoWheelOff holds the opposite state. Any other power status
                    // just refreshes btConnected.
                    when(powerStatus) {
                        McuPowerStatus.ON -> {
                            SwxServBinder.doStartPackInfo()
                            lastTimestamp = 0L

                            if (Config.eeyoWheelOff)
                                EeyoBehavior.readyToGo()

                            setState {
                                copy(btConnected = true,
                                    eeyoWheelOff = false)
                            }
                        }
                        McuPowerStatus.OFF -> {
                            SwxServBinder.doStopPackInfo()
                            lastTimestamp = 0L

                            if (!Config.eeyoWheelOff)
                                EeyoBehavior.stopRidingByWheelOff(Config.lastRawBattery)

                            setState {
                                copy(btConnected = true,
                                    eeyoWheelOff = true)
                            }
                        }
                        else -> {
                            setState {
                                copy(btConnected = true)
                            }
                        }
                    }
                }
                11002 -> {
                    L.d("BikeStateViewModel", "ECU_FIRMWARE_VERSION: isFotaChecked: ${isFotaChecked}")
                    // The firmware version reply is the trigger for the update check. The result
                    // reaches the UI through fotaUpdate, which is the repository's LiveData.
                    if (!isFotaChecked) {
                        L.d("BikeStateViewModel", "runFotaCheckUpdate - lastCheckFotaUpdate: ${Date(Config.lastCheckFotaUpdate)}")
                        isFotaChecked = true
                        checkFotaUpdate()
                    }
                }
                13010 -> {
                    // Per the log labels: data[0] is rpm, data[1] input torque, data[2] output
                    // torque, data[3] revolutions, data[4] boost status and data[5] regen status.
                    // The log reads all six, so the packet must carry at least six values.
                    val speed = data[0]
                    val mSpeedKPS = getSpeed(speed)
                    val inCT = data[1]
                    val outCT = data[2]
                    L.i("BikeStateViewModel",
                        "MOTOR_PACK_INFO > speed " + mSpeedKPS +
                                    ", distance ${getDistanceMeter(data[3])}" +
                                    ", rpm ${speed}, inT ${inCT}, outT ${outCT}" +
                                    ", revolutions ${data[3]}" +
                                    ", boost status ${data[4]}, regen status ${data[5]}")
                    // collectRidingData mutates and returns the session held in
                    // Config.currentRide, which is stored back after the state update.
                    val currentRide = collectRidingData(speed, inCT)

                    // When more than 6000 ms have passed since stillTimer, only isStill is
                    // refreshed; other packets update speed and daily totals. Example: stillTimer
                    // 0, packet at 6001 ms sets isStill and moves the timer to 6001; a packet at
                    // 6500 ms takes the totals branch.
                    if (Date().time - stillTimer > 6000) {
                        stillTimer = Date().time
                        setState {
                            copy(isStill = mSpeedKPS <= 0)
                            }
                    } else {
                        // Daily totals are the current ride plus the saved Config.dailyRide.
                        // Duration adds totalDuration and activeDuration, which never overlap
                        // because activeDuration is zeroed once it is folded in. timestamp is the
                        // lastTimestamp that collectRidingData just set to this packet's time,
                        // unless it returned early for idle.
                        setState { copy(speed = mSpeedKPS,
                            dailyDuration = currentRide.totalDuration + currentRide.activeDuration + Config.dailyRide.duration,
                            dailyDistance = currentRide.adjustedDistance + Config.dailyRide.distance,
                            dailyCalories = currentRide.calories + Config.dailyRide.calories,
                            inputTorque = inCT,
                            timestamp = this@BikeStateViewModel.lastTimestamp) }
                    }

                    Config.currentRide = currentRide
                }
                14501 -> {
                    L.i("BikeStateViewModel", "MOTOR_SET_SETTING_MODE")
                    // Average speed and range are recomputed inside the reducer, from the
                    // adjustBattery and rawBattery already held in the current state.
                    setState {
                        val avgSpeed =  getSpeedKPH(EeyoBehavior.dailyDistance(), EeyoBehavior.dailyDuration())
                        copy(avgSpeed = avgSpeed,
                            rangeEstimateMeter = EeyoFormula.rangeEstimateMeter(adjustBattery, rawBattery, avgSpeed))
                    }
                }
                2001 -> {
                    val type = data[0]
                    val code = data[1]
                    L.d("BikeStateViewModel",
                        "QUERY_ERROR_CODE: type:$type, code:$code")
                    // postValue is used for the error LiveData, which may be called off the main
                    // thread. Errors that EeyoError.isCriticalError flags are also uploaded.
                    _eeyoError.postValue(EeyoError(type, code))
                    if (EeyoError.isCriticalError(type, code)) uploadCriticalError(type, code)
                }
            }
        }
    }

    /**
     * Counts a battery drop as consumption only while no charger is connected. Example: last 80,
     * reading 78 adds 2; 78 then 79 adds nothing. lastRawBattery is updated even while charging,
     * so a later drop is measured from the charged level and not the pre-charge one.
     */
    private fun calculateBatteryConsumption(rawBattery: Int) {
        withState {
            if (!it.chargerConnected) {
                val diff = Config.lastRawBattery - rawBattery
                if (diff > 0)
                    Config.dailyRide = Config.dailyRide.apply { batteryConsumption += diff}
            }
            Config.lastRawBattery = rawBattery
        }
    }

    private fun checkFotaUpdate() = launchDataLoad {
        mainRepository.checkFotaUpdate()
    }

    /**
     * Tracks riding segments on Config.currentRide. The first rpm-0 sample closes a segment. Later
     * rpm-0 samples measure idle time since endTime and may end the ride through finishForIdle. A
     * moving sample opens a segment at resumeTime and sets activeDuration to whole seconds since
     * then. Example: resumeTime 10,000 and now 12,500 give activeDuration 2; the next stop adds
     * those 2 to totalDuration.
     */
    private fun collectRidingData(rpm: Int, inputTorque: Int): RidingSession {
        val currentRide = Config.currentRide
        val now = Date().time
        if (rpm == 0) {
            if (currentRide.endTime == 0L) {
                currentRide.resumeTime = 0L
                currentRide.totalDuration += currentRide.activeDuration
                currentRide.endTime = Date().time
            } else {
                val ts = now - currentRide.endTime
                if (EeyoBehavior.finishForIdle(ts)) {
                    L.d("BikeStateViewModel", "collectRidingData > finishForIdle !!!!")
                    // When the idle limit is hit, the call returns whatever Config.currentRide
                    // holds without adding calories or touching disconnectTimestamp and
                    // lastTimestamp.
                    return Config.currentRide
                }
            }
            // Zeroed after folding, so the daily duration sum does not count the closed segment
            // twice.
            currentRide.activeDuration = 0
        } else {
            currentRide.endTime = 0L
            if (currentRide.resumeTime == 0L) {
                currentRide.resumeTime = Date().time
                currentRide.activeDuration = 0
            } else {
                val ts = now - currentRide.resumeTime
                currentRide.activeDuration = (ts / 1000).toInt()
            }
        }

        // Stamped on every sample that is not cut short by the idle check.
        Config.disconnectTimestamp = now
        L.d("BikeStateViewModel",
            "collectRidingData > rpm: $rpm" +
                        ", activeDuration: ${currentRide.activeDuration}" +
                        ", totalDuration: ${currentRide.totalDuration}" +
                        ", now: $now, resumeTime: ${currentRide.resumeTime}")

        // Scales calories by the time since the previous sample. Example: 500 ms later gives 500 /
        // 100.0 × 0.57 = 2.85; with no previous sample the ratio is 1.0.
        val mRatio = if (lastTimestamp > 0)
            (now - lastTimestamp) / 100.0 * 0.57
        else 1.0

        val calories = EeyoFormula.calculateCalories(inputTorque, rpm)
        currentRide.calories += calories * mRatio
        lastTimestamp = now
        return currentRide
    }

    private fun downloadSettings() = launchDataLoad {
        mainRepository.downloadSettings()
        AnalyticManager.logUserSetting()
    }

    /**
     * Unlike BaseViewModel's version, this one exposes no loading or error LiveData: failures are
     * only logged, and the caller gets just the Job.
     */
    private fun launchDataLoad(block: suspend () -> Unit): Job =
        viewModelScope.launch {
            try {
                L.d("BikeStateViewModel", "launchDataLoad loading")
                block()
            } catch (error: Exception) {
                L.e("BikeStateViewModel", "launchDataLoad onFailure > ${Utils.getStackTrace(error)}")
            } finally {
                L.d("BikeStateViewModel", "launchDataLoad finish")
            }
        }

    private fun uploadCriticalError(type: Int, code: Int) = launchDataLoad {
        mainRepository.uploadCriticalError(type, code)
    }

    private fun uploadSettings() = launchDataLoad {
        mainRepository.uploadSettings()
    }

    init {
        // Injection must come first: uploadSettings, downloadSettings and the fotaUpdate
        // assignment all use mainRepository. A pending local settings change is uploaded;
        // otherwise the server copy is downloaded.
        App.appComponent.inject(this)
        if (Config.isUserSettingsSyncNeeded)
            uploadSettings()
        else
            downloadSettings()

        fotaUpdate = mainRepository.fotaUpdate

        stillTimer = Date().time
        // Handler() needs a Looper on the constructing thread; building this view model on a
        // thread without one throws.
        handler = Handler()
    }

    override fun onCleared() {
        L.w("BikeStateViewModel", "onCleared")
        // Removes the callback that initialState registered, so service events stop reaching this
        // cleared instance.
        SwxServBinder.unregisterBinderCallBack(swxServiceBinderCallback)
        super.onCleared()
    }

    fun clearFota() {
        mainRepository.clearFota()
    }

    /**
     * Must be called before any service events arrive, since registration happens only here. It
     * also seeds btEnabled, paired and a default EeyoError.
     */
    fun initialState() {
        SwxServBinder.registerBinderCallBack(swxServiceBinderCallback)
        setBtEnabled(Utils.isBleEnabled())
        setPaired(Config.currentWheel != null)
        _eeyoError.value = EeyoError()
    }

    /**
     * Turning Bluetooth off also clears btConnected; turning it on leaves btConnected to the
     * connection events.
     */
    fun setBtEnabled(enable: Boolean) =
        setState {
            if (!enable)
                copy(btEnabled = false, btConnected = false)
            else
                copy(btEnabled = enable)
        }

    fun setPaired(paired: Boolean) =
        setState { copy(paired = paired) }

    /**
     * Skipped while a local profile change is waiting to sync. If the device has distance but the
     * downloaded profile reports 0, the local total is queued for upload. Example: totalDistance
     * 1200, profile 0, cache 0 leaves a cache of 1200, so stopSessionAndSyncDistance runs.
     */
    fun updateRidingDistance() = launchDataLoad {
        if (Config.isProfileSyncNeeded)
            return@launchDataLoad
        mainRepository.downloadProfile()
        if (Config.totalDistance > 0 && Config.userProfile?.totalDistance == 0) {
            Config.distanceUploadCache += Config.totalDistance
        }
        if (Config.distanceUploadCache > 0)
            EeyoBehavior.stopSessionAndSyncDistance()
    }

    companion object : MvRxViewModelFactory<BikeStateViewModel, BikeState> {
        /**
         * Returns the view model held by the activity's component when there is one, so screens
         * share a single instance. Otherwise it builds a new one with a default BikeState,
         * ignoring the state argument.
         */
        override fun create(viewModelContext: ViewModelContext, state: BikeState): BikeStateViewModel {
            val activity: RootActivity? = Config.activity
            return activity?.activityComponent?.getBikeVM() ?: BikeStateViewModel(BikeState())
        }
    }
}
