/*
 * Runs as a bound Android service that owns one BLE thread to a wheel and sits between clients and
 * that thread. Clients reach it through the AIDL stub or the Messenger wrapping incomingHandler.
 * Requests go out through doSmartWheelCommand, and every reply comes back through mCallback, which
 * advances any running sequential query, records data in DataCollectionMgr and forwards the
 * command id and values to clients with sendToClient. The callbacks share the connection state,
 * the certification flags, the temp key and at most one helper thread each for key change,
 * firmware update, data transfer and error-code query. On connect the pairing status is queried,
 * its reply leads to key exchange or certification, and only a passing certification result starts
 * the wheel data query.
 */
package com.galmetia.smartwheel.service

import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import android.os.Messenger
import android.util.Log

import com.galmetia.smartwheel.DevDataProvider
import com.galmetia.smartwheel.data.enums.AutoLock
import com.galmetia.smartwheel.helper.ArrayUtil
import com.galmetia.smartwheel.helper.Utils
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.utils.BatteryNotifyAlarmReceiver

import galmetia.com.smartwheelsdk.EcuLockStatus
import galmetia.com.smartwheelsdk.EeyoBleThread
import galmetia.com.smartwheelsdk.EeyoCommandCallback
import galmetia.com.smartwheelsdk.EeyoFirmwareVersion
import galmetia.com.smartwheelsdk.EeyoLog
import galmetia.com.smartwheelsdk.EeyoState
import galmetia.com.smartwheelsdk.McuPowerStatus
import galmetia.com.smartwheelsdk.PairingStatus

import java.util.Arrays

/**
 * onCreate must run before any binder call or BLE callback, because incomingHandler and
 * binderMessenger are lateinit and eeyoBleThread is first created there. onDestroy releases every
 * helper and unregisters the Bluetooth receiver.
 */
class SwxService : Service() {

    /**
     * Non-null only between doDataTransferML0 and doDataTransferML0Stop; 1901 replies are handed
     * to it and dropped while it is null.
     */
    private var dataTransferHandlerThread: DataTransferHandlerThread? = null
    /**
     * Set true by a passing 1006 reply or by a pairing status that already reports certified;
     * cleared by disconnect and whenever doCertificate starts a new attempt.
     */
    private var isCertificated = false
    /**
     * Set by doCertificate and cleared only by a failing 1006 reply, so a passing reply leaves it
     * true.
     */
    private var isCertificating = false
    /**
     * Last key sent with command 1803, kept so it can be handed to SwxServBinder again after the
     * Bluetooth adapter turns back on.
     */
    private var tempKey: ByteArray? = null
    /**
     * Recreated on adapter STATE_ON and by reStartBLEScan when null; nulled when the adapter turns
     * off and on destroy. Every command path uses a null-check, so requests made while it is null
     * are silently dropped.
     */
    private var eeyoBleThread: EeyoBleThread? = null
    /**
     * At most one exists; while it is set, doExchangeKey and the failed-certification path start
     * no new exchange, and 1801 and 1802 replies are routed to it.
     */
    private var changeKeyHandlerThread: ChangeKeyHandlerThread? = null
    /**
     * Set by doFota and cleared by stopFota, by fota failure or completion, and on disconnect;
     * 1801, 16001 and 16002 replies go to it.
     */
    private var fotaHandlerThread: FotaHandlerThread? = null
    /**
     * Receives error records from onGetErrorCode; getErrorCallback reads its errorList and clears
     * it when the query ends.
     */
    private var getErrorCodeThread: GetErrorCodeHandlerThread? = null
    /**
     * Every BLE callback reports to clients through this handler, so it has to be set before
     * eeyoBleThread exists.
     */
    private lateinit var incomingHandler: SwxServiceHandler
    private lateinit var binderMessenger: Messenger
    /**
     * Non-null only while a wheel data query runs; checkSequential feeds it each reply id and
     * drops it once finished.
     */
    private var sequentialQuery: SequentialQueryWheelData? = null
    /**
     * Set on connect only when Config.isPairingCompleted is true and cleared on disconnect;
     * getWheelData falls back to its address and the 1803 path dereferences it.
     */
    private var currentDevice: BluetoothDevice? = null
    /**
     * Caps the automatic key exchange after a failed certification at one per connection; reset to
     * 0 on both connect and disconnect.
     */
    private var doExchangeCount = 0

    /**
     * Returned from onBind; each method reads the service fields directly, and the Messenger it
     * hands out is the route for all other client requests.
     */
    var myIBinder: ISwxAidlInterface.Stub = object : ISwxAidlInterface.Stub() {
        override fun getServiceMessenger(): Messenger {
            return binderMessenger
        }

        override fun isBleScanning(): Boolean {
            // A missing BLE thread reports false rather than failing the binder call.
            return eeyoBleThread?.isBleScanning()?:false
        }

        override fun isBleConnected(): Boolean {
            return eeyoBleThread?.isBleConnected()?:false
        }

        override fun isCertification(): Boolean {
            return isCertificated
        }

        // An existing thread is disconnected and reused rather than replaced; a thread is created
        // only when none exists. A scan is then started. Returns true even when an exception was
        // caught and logged.
        override fun reStartBLEScan(): Boolean {
            try {
                if (eeyoBleThread != null) {
                    EeyoLog.w("reStartBLEScan: doDisconnect() firstly:" + eeyoBleThread.toString())
                    eeyoBleThread!!.doDisconnect()
                } else {
                    EeyoLog.w("reStartBLEScan: mSmartWheelBleThd is null, create new")
                    eeyoBleThread = EeyoBleThread(applicationContext, "SmartWheelBleThd", mCallback)
                }
                doStartScan()
            } catch (e: Exception) {
                EeyoLog.e("reStartBLEService: $e,${EeyoLog.getStackTrace(e)}")
            }
            return true
        }

        // Only drops the running change-key thread; the stored change-key result in Config is left
        // as it is.
        override fun resetExchangeKey(): Boolean {
            doResetExchangekey()
            return true
        }

        // Returns what DataCollectionMgr holds, which getErrorCallback fills through setErrorCode
        // when a query finishes or times out; null if the lookup throws.
        override fun getErrorCode(mac: String): List<WheelErrorCode>? {
            return try {
                DataCollectionMgr.getErrorCode()
            } catch (e: Exception) {
                EeyoLog.e("getErrorCode: $e,${EeyoLog.getStackTrace(e)}")
                null
            }
        }

        // A null mac falls back to the connected device's address, which is itself null after a
        // disconnect or when pairing was not completed at connect.
        override fun getWheelData(mac: String?): DataCollectionWheelData? {
            return try {
                DataCollectionMgr.getWheelData(mac ?: currentDevice?.address)
            } catch (e: Exception) {
                EeyoLog.e("getWheelData: $e,${EeyoLog.getStackTrace(e)}")
                null
            }
        }
    }

    /**
     * Lock state machine: DISCONNECT becomes UNKNOWN on connect, commands 1002 and 1001 set
     * UNLOCKING and LOCKING, and a 11001 reply settles it to LOCK or UNLOCK.
     */
    private var state = EeyoState.STATE_DISCONNECT

    /**
     * Runs first for every reply so the query can send its next command; once the query reports
     * finished it is released and the field cleared, so later replies no longer feed it.
     */
    private fun checkSequential(cmd: Int) {
        // The local copy lets Kotlin smart-cast the mutable field to non-null for the calls below.
        val sequentialQuery = sequentialQuery
        if (sequentialQuery != null) {
            sequentialQuery.checkNextCommand(cmd)
            if (sequentialQuery.isFinished()) {
                sequentialQuery.release()
                this.sequentialQuery = null
            }
        }
    }
    /**
     * Single listener for the BLE thread; each handler returns false after updating service state
     * and notifying clients.
     */
    private var mCallback: EeyoCommandCallback = object : EeyoCommandCallback() {
        override fun onConnect(device: BluetoothDevice?): Boolean {
            EeyoLog.w("onConnect: ${device!!.name}, ${device!!.address}, bond = ${device!!.bondState}")
            // Only DISCONNECT moves to UNKNOWN, so a connect event while a lock state is recorded
            // keeps that state.
            if (state == EeyoState.STATE_DISCONNECT) {
                state = EeyoState.STATE_UNKNOWN
            }
            doExchangeCount = 0
            // Without completed pairing neither the pairing query nor currentDevice is set, but
            // clients are still told of the connection.
            if (Config.isPairingCompleted) {
                queryPairingStatus()
                updateDeviceInfo(device)
            }
            incomingHandler.sendToClient(MSG_ON_DEVICE_CONNECTED, intArrayOf(0))// scooter connected
            return false
        }

        override fun onDisconnect(device: BluetoothDevice?): Boolean {
            EeyoLog.w("SwxService onDisconnect: ${device!!.name}, ${device!!.address}, bond = ${device!!.bondState}")
            // Every helper thread and the sequential query are torn down here, so nothing from
            // this connection stays attached when the next one starts.
            state = EeyoState.STATE_DISCONNECT
            releaseGetErrorCodeThread()
            releaseChangeKeyThread()
            releaseFotaThread()
            releaseQueryWheelData()
            DataCollectionMgr.onBLEDisconnect(device)
            currentDevice = null
            isCertificated = false
            doExchangeCount = 0
            BatteryNotifyAlarmReceiver.resetAlarm(applicationContext)
            incomingHandler.sendToClient(MSG_ON_DEVICE_DISCONNECTED, intArrayOf(0))// scooter disconnected
            return false
        }

        override fun onScanStart() {
            EeyoLog.w("onScanStart: $eeyoBleThread")
        }

        override fun onScanStop() {
            EeyoLog.w("onScanStop: $eeyoBleThread")
        }

        override fun onGetEeyoDataArray(device: BluetoothDevice?, cmd: Int, value: IntArray?): Boolean {
            // The counter lives in the companion object, so it is shared across service instances.
            // Only every 10th packet is logged (counts 10, 20, 30…), and the counter goes back to
            // 0 only on a logged packet above 100000000.
            if (cmd == 13010) { // packet info, logged only every 10th time
                mPackInfoCount++
                if (mPackInfoCount % 10 == 0.toLong()) {
                    L.d("SwxService","onGetSmartWheelData, cmd=$cmd, val=${ArrayUtil.getStringData(value)}, seq=${sequentialQuery.toString()},$mPackInfoCount")
                    if (mPackInfoCount > 100000000) {
                        mPackInfoCount = 0
                    }
                }

            } else {
                L.d("SwxService","onGetSmartWheelData, cmd=$cmd, val=${ArrayUtil.getStringData(value)}, seq=${sequentialQuery.toString()}")
            }
            checkSequential(cmd)
            // From here value must be non-null; the sample is stored before the raw values go to
            // clients, and onGetSmartWheelData1 then handles the few ids that update Config.
            DataCollectionMgr.addRidingData(device, cmd, value!!)
            incomingHandler.sendToClient(cmd,value)
            onGetSmartWheelData1(cmd,value)
            return false
        }

        override fun onSetEeyoDataValue(device: BluetoothDevice?, cmd: Int, lockStatus: Int): Boolean {
            // Set replies carry one value, forwarded to clients as a one-element array.
            L.d("SwxService","onSetSmartWheelData, cmd=$cmd,$lockStatus, seq=${sequentialQuery.toString()}")
            checkSequential(cmd)
            incomingHandler.sendToClient(cmd, intArrayOf(lockStatus))
            return false
        }


        override fun onEeyoCommand(device:BluetoothDevice?, cmd: Int, status: Int, deviceKey: ByteArray?, serialNum: ByteArray?): Boolean {
            EeyoLog.w("[WheelResponse]"," onSmartWheelCommand:$cmd, $status, ${ArrayUtil.getStringData(deviceKey)}, ${ArrayUtil.getStringData(serialNum)}, seq=${sequentialQuery.toString()}")
            checkSequential(cmd)
            // Each branch below acts only on the service fields it checks; ids with no branch are
            // handled only by checkSequential.
            when (cmd) {
                1006 -> { // certification result
                    L.w("SwxService", "REMOTE_CONTROL_RESULT (certification): ${if (status==0) "Pass" else "Failure"}, isCertificated=$isCertificated, DoExchangeCount=$doExchangeCount, isCertificating=$isCertificating")
                    // Only the first pass in a certified session sends 17017 and starts the wheel
                    // data query; later passes just record the connect and notify. For userId
                    // "ab12" the data is [97, 98, 49, 50], the char codes of its first four
                    // characters, so userId needs at least four.
                    if (status == 0) {
                        if (!isCertificated) {
                            Config.getTokenData()?.userId?.let { userId ->
                                L.d("SwxService", "REMOTE_CONTROL_RESULT > token userId = $userId")
                                val arr = userId.toCharArray()
                                doSmartWheelCommand(17017, intArrayOf(arr[0].toInt(),arr[1].toInt(),arr[2].toInt(),arr[3].toInt()), null)
                            }
                            queryWheelData()
                        }
                        DataCollectionMgr.onBLEConnect(device!!)
                        isCertificated = true
                        // Clients receive [status, 1] for a pass.
                        incomingHandler.sendToClient(cmd,intArrayOf(status,1))
                    }else {
                        // A failure allows one automatic doExchangeKey per connection, and only
                        // while no change-key thread runs; otherwise it is only logged.
                        if (isCertificating) isCertificating = false
                        if ((changeKeyHandlerThread == null) && (doExchangeCount < 1)) {
                            L.d("SwxService", " certification fail, doExchangeKey()")
                            doExchangeKey()
                            doExchangeCount++
                        }else L.d("SwxService", " ChangeKeyHandlerThread is not null or count >= 1, skip doExchangeKey()")
                    }
                }
                11001 -> { // ECU lock status
                    // Byte 0 is compared with the EcuLockStatus values. Byte 1, when present, is
                    // the MCU power value; otherwise locked maps to OFF and unlocked to ON.
                    if (deviceKey != null && deviceKey.isNotEmpty()) {
                        val lock = deviceKey[0].toInt() == EcuLockStatus.LOCKED.value
                        val power = if (lock) McuPowerStatus.OFF else McuPowerStatus.ON
                        val powerVal = if (deviceKey.size >= 2) deviceKey[1].toInt() else power.value
                        L.w("WheelResponse", "ECU current status > 3phase locker = ${deviceKey[0].toInt()}(unlock:1, lock:2), MCU power on/off = $powerVal(off:0, on:1), current state = ${state.toString()}, result = $status(ok0, fail1), has change key been done? ${hasChangeKeyBeenDone()}")
                        // The reply is ignored, and clients not told, unless status is 0 and the
                        // change-key result for the current wheel is 1.
                        if ((status == 0) && hasChangeKeyBeenDone()) {
                            val newState = if (deviceKey[0].toInt() == EcuLockStatus.UNLOCKED.value) EeyoState.STATE_UNLOCK else EeyoState.STATE_LOCK
                            // The pending direction picks the event that is recorded: UNLOCKING
                            // records an unlock and LOCKING records a lock. An UNLOCK state that
                            // now reads locked counts as auto lock; any other state just takes the
                            // new value.
                            when (state) {
                                EeyoState.STATE_UNLOCKING -> DataCollectionMgr.onUnlock(device!!)
                                EeyoState.STATE_LOCKING -> DataCollectionMgr.onLock(device!!)
                                EeyoState.STATE_UNLOCK -> if (newState == EeyoState.STATE_LOCK) {
                                    L.w("WheelResponse", "receive auto lock")
                                    DataCollectionMgr.onLock(device!!)
                                }
                                else -> {
                                }
                            }
                            state = newState
                            // Clients receive [status, lock byte, powerVal].
                            incomingHandler.sendToClient(cmd,intArrayOf(status,deviceKey[0].toInt(),powerVal))
                        }
                    }
                }
                1802 -> { // set security key result
                    EeyoLog.d("SET_SECURITY_KEY: changeKey=$changeKeyHandlerThread")
                    // The result goes to the change-key thread, which is then released, and
                    // clients get [status, 1]. On success certification starts with the wheel name
                    // from the BLE thread, and its result comes back as a 1006 reply.
                    if (changeKeyHandlerThread != null) {
                        val isSuccess = (status == 0)
                        changeKeyHandlerThread!!.doSetKeyEnd(this@SwxService, isSuccess)
                        releaseChangeKeyThread()
                        incomingHandler.sendToClient(cmd, intArrayOf(status, 1))
                        if (isSuccess) {
                            eeyoBleThread?.let {
                                val wheelName = it.wheelName
                                EeyoLog.d("SET_SECURITY_KEY: changeKey:ok, than doCertificate$wheelName")
                                doCertificate(wheelName)
                            }
                        }
                    } else {
                        EeyoLog.w("SET_SECURITY_KEY: skip (mChangeKeyHandlerThread is null)")
                    }
                }
                1801 -> { // random numbers for change key or fota
                    // A change-key thread waiting for randoms takes precedence; the firmware
                    // thread gets them only otherwise, together with the version parsed from the
                    // stored fwVersion of this device.
                    if (changeKeyHandlerThread != null && changeKeyHandlerThread!!.isDoGetRandomsStart) {
                        EeyoLog.w("PROVIDE_RANDOM_NUMBER: ch_key")
                        changeKeyHandlerThread!!.doGetRandomsEnd(deviceKey, serialNum)
                    } else if (fotaHandlerThread != null && fotaHandlerThread!!.isDoGetRandomsStart) {
                        EeyoLog.w("PROVIDE_RANDOM_NUMBER: fota")
                        val fwVer = EeyoFirmwareVersion.parseFotaFwString(DataCollectionMgr.getWheelData(device!!).fwVersion!!)
                        fotaHandlerThread!!.doGetRandomsEnd(deviceKey, serialNum, fwVer)
                    } else{
                        EeyoLog.w("PROVIDE_RANDOM_NUMBER: skip (mChangeKey & mResetExchangeKey is null)")
                    }
                }
                1901 -> { // data transfer start
                    // 1901, 16002 and 16001 replies are passed on only while the matching helper
                    // thread exists and are logged and dropped otherwise.
                    if (dataTransferHandlerThread == null) {
                        EeyoLog.e("DATA_TRANSFER_START: skip (mDataTransferHandlerThread is null)")
                    } else {
                        dataTransferHandlerThread!!.parseTransferRes(status,deviceKey!!)
                    }
                }
                16002 -> { // fota download
                    if (fotaHandlerThread == null) {
                        EeyoLog.e("FOTA_DL: skip (mFotaHandlerThread is null)")
                    } else {
                        fotaHandlerThread!!.doFotaDlRes(status,deviceKey)
                    }
                }
                16001 -> { // fota download validation
                    if (fotaHandlerThread == null) {
                        EeyoLog.e("FOTA_DL_VALIDATE: skip (mFotaHandlerThread is null)")
                    } else {
                        fotaHandlerThread!!.doFotaDlValidateRes(status,deviceKey)
                    }
                }
            }
            return false
        }

        override fun onGetErrorCode(device:BluetoothDevice?, error_code: ByteArray?): Boolean {
            // A record needs at least 10 bytes. Bytes 8 and 9 are read unsigned, so a byte of -1
            // becomes 255, and clients get them under id 2001 whether or not a query thread is
            // running.
            if (error_code == null || error_code.size < 10) {
                EeyoLog.e("SwxService onGetErrorCode:skip (invalid length ${error_code?.size})")
                return false
            }
            val errorCode = error_code[8].toInt() and 0xFF
            val errorType = error_code[9].toInt() and 0xFF
            incomingHandler.sendToClient(2001, intArrayOf(errorCode, errorType))
            if (getErrorCodeThread != null) {
                getErrorCodeThread!!.parseErrorCode(error_code)
            }else{
                EeyoLog.e("SwxService onGetErrorCode:skip (mGetErrorCode is null)")
            }
            return false
        }

    }

    /**
     * Failure sends [1, state] and releases the thread. Progress sends [0, status, data1, data2,
     * data3], and status 6 is taken as upload complete and also releases it.
     */
    private var mFotaCallBack: FotaHandlerThread.FotaCallback = object : FotaHandlerThread.FotaCallback {
        override fun onPhoneFotaFail(state: Int) {
            incomingHandler.sendToClient(16002, intArrayOf(1,state))
            releaseFotaThread()
        }

        override fun onPhoneFotaState(status: Int, data1: Int, data2: Int, data3: Int) {
            incomingHandler.sendToClient(16002, intArrayOf(0,status,data1,data2,data3))
            if (status==6) {
                L.i("SwxService", "fota upload complete, releaseFotaThread()")
                releaseFotaThread()
            }
        }
    }

    /**
     * Transfer events are only logged; nothing is forwarded to clients from here.
     */
    private var mDataTransferCallback: DataTransferHandlerThread.Callback = object : DataTransferHandlerThread.Callback {
        override fun onDataTransferSuccess(type: Int) {
            EeyoLog.w("onDataTransferSuccess:$type")
        }

        override fun onDataTransferFail(errorCode: Int) {
            EeyoLog.w("onDataTransferFail:$errorCode")
        }

        override fun onDataTransfer(type: Int, currentCount: Int, totalCount: Int, checkSum: Int) {
            EeyoLog.w("onDataTransfer:$type,$currentCount,$totalCount,$checkSum")
        }
    }

    /**
     * Called after the values were already sent to clients; the catch keeps a bad payload, such as
     * a null or empty array, from escaping the BLE callback.
     */
    private fun onGetSmartWheelData1(cmd: Int, value: IntArray?) {
        try {
            when (cmd) {
                // The wheel reports seconds and the mode is looked up in whole minutes with
                // integer division: 300 gives 5, 90 gives 1.
                11007 -> Config.setAutoLockMode( // auto lock time in seconds
                    AutoLock.fromTime(value!![0] / 60)
                )
                11002 -> { // ECU firmware version
                    val fw = EeyoFirmwareVersion.parseEcuVersion(value!!)
                    // One-shot check after a firmware update: the flag is cleared on the first
                    // version reply, and an unchanged version sends MSG_ON_FOTA_VERSION_SAME. The
                    // compare has to run before ecuFWVersion is overwritten below.
                    if (Config.isNeedCheckFotaSuccess) {
                        Config.isNeedCheckFotaSuccess = false
                        if (Config.ecuFWVersion != fw) L.d("SwxService", "fota:isNeedCheckFotaSuccess=true, fw ver is different, call setShowFotaSuccess()")
                        else {
                            L.d("SwxService","fota:isNeedCheckFotaSuccess=true, but fw ver is same, very weird but ok")
                            incomingHandler.sendToClient(MSG_ON_FOTA_VERSION_SAME, intArrayOf(0))
                        }
                    }
                    Config.ecuFWVersion = fw
                    // Clients get only [0] and read the version from Config.
                    incomingHandler.sendToClient(11002, intArrayOf(0))
                }
                11009 -> { // pairing status
                    processPairingAndCertification(value)
                }
            }
        } catch (e: Exception) {
            L.e("SwxService","onGetSmartWheelData: $e, ${Utils.getStackTrace(e)}")
        }
    }

    private fun processOnConnect(device: BluetoothDevice): Boolean {
        queryPairingStatus()
        return true
    }

    /**
     * Checks run in order: already certified marks the flag; an empty key or a change key not done
     * leads to key exchange; otherwise certification with the stored key is tried. When
     * certification cannot start, the stored result is cleared and key exchange is tried.
     */
    private fun processPairingAndCertification(values: IntArray?): Boolean {
        var isDoingCertify = false
        if (PairingStatus.isCertificated(values!!)) {
            if (isCertificated) {
                L.d("SwxService", "processPairingAndCertification:skip (isCertificated is already true)")
            }else{
                L.d("SwxService", "processPairingAndCertification:skip (isCertificated is set true)")
                isCertificated = true
            }
            return true
        } else if (!PairingStatus.isKeyNotEmpty(values!!)) {
            L.d("SwxService", "processPairingAndCertification:processExchangeKey() (KeyEmpy is true)")
            processExchangeKey(values!!)
            return true
        } else if (!hasChangeKeyBeenDone()) {
            L.d("SwxService", "processPairingAndCertification:processExchangeKey() (bChangeKeyDone is false)")
            processExchangeKey(values!!)
            return true
        }else if (eeyoBleThread != null) {
            L.d("SwxService", "processPairingAndCertification:doCertificate() " + eeyoBleThread?.wheelName)
            isDoingCertify = doCertificate(eeyoBleThread!!.wheelName)
        }else{
            L.w("SwxService", "processPairingAndCertification:doCertificate() skip (thd is null)")
        }

        if (!isDoingCertify) {
            L.w("SwxService", " processPairingAndCertification:can't start doCertificate(), so call setChangeKeyBeenDone(0)")
            // With the stored result at 0, hasChangeKeyBeenDone is false, so 11001 replies are
            // ignored until the result is 1 again.
            setChangeKeyBeenDone(0) // for processExchangeKey()
            processExchangeKey(values)
        }
        return true
    }


    /**
     * When the pairing status does not allow pairing, clients are told the exchange failed and no
     * exchange thread is started.
     */
    private fun processExchangeKey(values: IntArray) {
        if (!PairingStatus.isAllowPairing(values)) {
            L.e("SwxService", "processExchangeKey:bAllowPairing is false")
            postChangKeyFail()
        } else {
            L.d("SwxService", "processExchangeKey:doExchangeKey()")
            doExchangeKey()
        }
    }

    /**
     * Needs a device key stored for the wheel name. The derived temp key is sent with 1803
     * straight to the BLE thread, not through doSmartWheelCommand, so no data query starts here.
     * Command 1005 follows and its verdict arrives as a 1006 reply. Returns false when no key is
     * stored.
     */
    private fun doCertificate(name: String): Boolean {
        val deviceKey = Config.getChangeKeyDeviceKey(name)
        if (deviceKey == null) {
            L.e("SwxService", "doCertificate:skip (deviceKey is null)")
        }else{
            tempKey = Utils.extractTempKey(deviceKey)
            eeyoBleThread?.doEeyoCommand(1803, tempKey)
            doSmartWheelCommand(1005, null, null)
            isCertificating = true
            isCertificated = false
            return true
        }
        return false
    }

    fun postChangKeyFail() {
        try {
            L.d("SwxService", "processExchangeKey:bAllowPairing is false")
            incomingHandler.sendToClient(MSG_ON_EXCHANGE_KEY_FAIL, intArrayOf(0))//exchange key fail
        }catch (e:Exception){
            EeyoLog.e("postChangKeyFail():$e,${Utils.getStackTrace(e)}")
        }

    }

    /**
     * Any running query is discarded and a new one started from the beginning.
     */
    fun doQueryErrorCode() {
        L.w("SwxService", "doQueryErrorCode()")
        releaseGetErrorCodeThread()
        getErrorCodeThread = GetErrorCodeHandlerThread(this, getErrorCallback)
        getErrorCodeThread?.startQuery()
    }

    fun doQueryErrorCode(index: Int) {
        L.w("SwxService", "doQueryErrorCode($index)")
        // A new thread is made only for index LOG_START or when none exists; any other index
        // continues the running query.
        if ((index == LOG_START) || (getErrorCodeThread==null)) {
            releaseGetErrorCodeThread()
            getErrorCodeThread = GetErrorCodeHandlerThread(this, getErrorCallback)
        }
        getErrorCodeThread?.startQuery(index)
    }

    fun queryErrorCode(index: Int) {
        // doSmartWheelCommand sends only the first element for 2001, so the index is wrapped in a
        // one-element array.
        doSmartWheelCommand(2001, intArrayOf(index), null)
    }

    /**
     * Finish and timeout both store whatever errorList holds, release the thread, clear the field
     * and notify with 0 or 1. They dereference the field, so they must fire only while the query
     * thread is still set.
     */
    private var getErrorCallback: GetErrorCodeHandlerThread.IGetErrorCodeCallBack = object : GetErrorCodeHandlerThread.IGetErrorCodeCallBack {

        override fun onFinish() {
            EeyoLog.w("IGetErrorCodeCallBack:onFinish()+")
            val errorCode = getErrorCodeThread!!.errorList
            DataCollectionMgr.setErrorCode(errorCode)
            getErrorCodeThread!!.releaseAll()
            getErrorCodeThread = null
            incomingHandler.sendToClient(MSG_ON_QUERY_ERROR_CODE_LOG_RES, intArrayOf(0))//finish
            EeyoLog.w("IGetErrorCodeCallBack:onFinish()-")
        }

        override fun onTimeout() {
            EeyoLog.w("IGetErrorCodeCallBack:onTimeout()+")
            val errorCode = getErrorCodeThread!!.errorList
            DataCollectionMgr.setErrorCode(errorCode)
            getErrorCodeThread!!.releaseAll()
            getErrorCodeThread = null
            incomingHandler.sendToClient(MSG_ON_QUERY_ERROR_CODE_LOG_RES, intArrayOf(1))//timeout
            EeyoLog.w("IGetErrorCodeCallBack:onTimeout()-")
        }

        override fun onLogging(index: Int) {
            // Progress: each index is forwarded to clients as it is logged.
            incomingHandler.sendToClient(MSG_ON_QUERY_ERROR_CODE_LOG_ING, intArrayOf(index))
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        return myIBinder
    }

    fun doToPairMode() {
        try {
            // Remote control 30001; like the two methods below, it does nothing while no BLE
            // thread exists and only logs exceptions.
            eeyoBleThread?.doRemoteControl(30001)
        } catch (e: Exception) {
            EeyoLog.e("p:$e,${Utils.getStackTrace(e)}")
        }
    }

    fun doMLGet0() {
        try {
            eeyoBleThread?.doRemoteControl(30002)
        } catch (e: Exception) {
            EeyoLog.e("mlget0:$e,${Utils.getStackTrace(e)}")
        }
    }

    fun doMLGet1() {
        try {
            eeyoBleThread?.doRemoteControl(30003)
        } catch (e: Exception) {
            EeyoLog.e("mlget1:$e,${Utils.getStackTrace(e)}")
        }
    }

    /**
     * Any previous firmware thread is released first. The new one asks for random numbers, which
     * reach it through a 1801 reply only when no change-key thread is waiting for them.
     */
    fun doFota() {
        try {
            stopFota()
            EeyoLog.d("doFota():$fotaHandlerThread")
            fotaHandlerThread = FotaHandlerThread(this,mFotaCallBack)
            fotaHandlerThread?.doGetRandomsStart(this)
        } catch (e: Exception) {
            EeyoLog.e("doFota():$e,${Utils.getStackTrace(e)}")
        }
    }

    fun stopFota() {
        try {
            EeyoLog.d("stopFota():$fotaHandlerThread")
            fotaHandlerThread?.releaseAll()
            fotaHandlerThread = null
        } catch (e: Exception) {
            EeyoLog.e("doFota():$e,${Utils.getStackTrace(e)}")
        }
    }

    /**
     * The stop call always clears the field first, so a new transfer for 1901 starts with the
     * given buffer.
     */
    fun doDataTransferML0(disBufStr: ByteArray?) {
        try {
            doDataTransferML0Stop()
            if (dataTransferHandlerThread==null) {
                dataTransferHandlerThread = DataTransferHandlerThread(this, 1901, disBufStr, mDataTransferCallback)
                dataTransferHandlerThread?.doStartTransfer()
            }else{
                L.w("SwxService", "doDataTransferML0:skip (mDataTransferHandlerThread is not null)")
            }
        } catch (e: Exception) {
            EeyoLog.e("doDataTransferML0():$e,${Utils.getStackTrace(e)}")
        }
    }

    fun doDataTransferML0Stop() {
        try {
            L.d("SwxService", "doDataTransferML0Stop > dataTransferHandlerThread: $dataTransferHandlerThread")
            dataTransferHandlerThread?.releaseAll()
            dataTransferHandlerThread = null
        } catch (e: Exception) {
            EeyoLog.e("doDataTransferML0Stop():$e,${Utils.getStackTrace(e)}")
        }
    }

    /**
     * Only requests the disconnect and drops the change-key thread; the remaining teardown happens
     * in onDisconnect when the callback fires.
     */
    fun doDisconnect() {
        try {
            eeyoBleThread?.doDisconnect()
            releaseChangeKeyThread()
        } catch (e: Exception) {
            EeyoLog.e("doDisconnect():$e,${Utils.getStackTrace(e)}")
        }
    }

    /**
     * Any query in progress is dropped and a new one starts from its first command.
     */
    fun queryWheelData() {
        releaseQueryWheelData()
        sequentialQuery = SequentialQueryWheelData(this)
        sequentialQuery!!.startCommand()
    }

    /**
     * Sends three commands in order: 11009 for pairing status, whose reply goes to
     * processPairingAndCertification, then 1601 with the current Unix time in seconds, then 17004
     * with the secondToHub value of the saved auto-lock mode.
     */
    private fun queryPairingStatus() {
        doSmartWheelCommand(11009, null, null)
        val timeInSecond = (System.currentTimeMillis()/1000).toInt()
        doSmartWheelCommand(1601, intArrayOf(timeInSecond), null)
        val autoLockTime = Config.getAutoLockMode().secondToHub
        doSmartWheelCommand(17004, intArrayOf(autoLockTime), null)
        L.d("SwxService", "queryPairingStatus: time=$timeInSecond, autoLock=$autoLockTime")
    }

    /**
     * The name comes from the selected wheel, else from the first default wheel. No scan starts
     * with an empty name or without a BLE thread, and a scan in progress is stopped before the new
     * one.
     */
    fun doStartScan() {
        try {
            var name = ""
            Config.currentWheel?.let{
                name = it.wheelBLEName
                L.w("SwxService", "get selected wheel: $name")
            }
            if (name.isEmpty()) {
                DevDataProvider.inst(this).defaultWheelList?.let{
                    name = it[0].wheelBLEName
                    L.w("SwxService", "use DevDataProvider default name: $name")
                }
            }
            if (name.isEmpty()) {
                L.e("SwxService", " doStartScan: skip(name is empty)$name")
            }else if (eeyoBleThread == null) {
                L.e("SwxService", " mSmartWheelBleThd is null")
            }else{
                if ((eeyoBleThread!=null) && eeyoBleThread!!.isBleScanning()) {
                    L.e("SwxService", " doStartScan: bleThd is still scanning, stop scan first before re-scan")
                    eeyoBleThread?.stopBleScan()
                }
                eeyoBleThread?.initialBleScan(name)
            }
        } catch (e: Exception) {
            EeyoLog.e("doStartScan():$e,${Utils.getStackTrace(e)}")
        }
    }

    private var mBtStateReceiver = BtStateReceiver()

    /**
     * The whole call is dropped while no BLE thread exists. Listed ids map to specific thread
     * methods. Otherwise ids 100 to 199 are queries, of which only 101 acts by starting the wheel
     * data query; ids 1000 to 1099 are remote controls; any other id is a get when intData is null
     * and a set otherwise.
     */
    fun doSmartWheelCommand(cmd: Int, intData: IntArray?, byteData: ByteArray?) {
        eeyoBleThread?.also{bleThd->
            when (cmd) {
                1801 -> {
                    bleThd.doEeyoCommand(1801, null)
                }
                1802 -> {
                    bleThd.doEeyoCommand(1802, byteData)
                }
                // When the link is already up, the data query starts and the connect is recorded
                // at once, which requires currentDevice to be non-null.
                1803 -> { // set temp key
                    tempKey = byteData
                    L.w("SwxService", "doSmartWheelCommand: set temp key isBleConnected()=${eeyoBleThread!!.isBleConnected()}")
                    bleThd.doEeyoCommand(1803, byteData)
                    if (bleThd.isBleConnected()) {
                        queryWheelData()
                        DataCollectionMgr.onBLEConnect(currentDevice!!)
                    }
                }
                30002 -> bleThd.doRemoteControl(30002)
                30003 -> bleThd.doRemoteControl(30003)
                1901 -> bleThd.doEeyoCommand(1901, byteData)
                // Both need intData non-null; 2001 sends only its first element.
                2001 -> bleThd.doEeyoCommand(2001, intData!![0])
                1601 -> bleThd.doSetEeyoData(cmd, intData!!)
                16002 -> bleThd.doEeyoCommand(16002, byteData)
                16001 -> bleThd.doEeyoCommand(16001, byteData)
                30001 -> bleThd.doRemoteControl(30001)
                666 -> bleThd.doSystemReboot(666)
                1002 -> {
                    L.w("SwxService", "doSmartWheelCommand: WHEEL_ON > "+ cmd +" > " + (if (intData != null) "," + Arrays.toString(intData) else "") + (if (byteData != null) "," + EeyoLog.getStringData(byteData) else ""))
                    // The pending direction is recorded before sending so the 11001 reply can tell
                    // an unlock from a lock.
                    state = EeyoState.STATE_UNLOCKING
                    bleThd.doRemoteControl(cmd)
                }
                1001 -> {
                    L.w("SwxService", "doSmartWheelCommand: WHEEL_OFF > "+ cmd +" > " + (if (intData != null) "," + Arrays.toString(intData) else "") + (if (byteData != null) "," + EeyoLog.getStringData(byteData) else ""))
                    state = EeyoState.STATE_LOCKING
                    bleThd.doRemoteControl(cmd)
                }
                else -> if (cmd>=100 && cmd<200){ // query command
                    if (cmd == 101) {
                        queryWheelData()
                    }
                }else if (cmd>=1000 && cmd<1100){ // Control command
                    bleThd.doRemoteControl(cmd)
                }else{
                    if (intData == null) {
                        bleThd.doGetEeyoData(cmd)
                    }else{
                        bleThd.doSetEeyoData(cmd, intData)
                    }
                }
            }
        }
    }

    /**
     * The handler and Messenger are built before the BLE thread because that thread's callbacks
     * report through incomingHandler.
     */
    override fun onCreate() {
        super.onCreate()
        incomingHandler = SwxServiceHandler(this)
        binderMessenger = Messenger(incomingHandler)
        eeyoBleThread = EeyoBleThread(applicationContext, "SmartWheelBleThd", mCallback)
        DataCollectionMgr.initData(this,applicationContext)
        initBtReceiver()
        EeyoLog.d("[SwxService] SwxService:onCreated.")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Returns the platform value 1.
        return 1 /*START_STICKY*/
    }

    /**
     * Bond changes are only logged. Turning off drops the BLE and change-key threads and reports
     * Bluetooth off to the view model. STATE_ON builds a fresh thread, hands any saved temp key to
     * SwxServBinder and starts a scan. The local state holds the intent extra and shadows the
     * lock-state field, which this callback never changes.
     */
    private var mBtStateCallBack: BtStateReceiver.IStateCallBack = object : BtStateReceiver.IStateCallBack {
        override fun onReceive(intent: Intent?) {
            var state: Int
            val action = intent!!.action
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED == action) {
                state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)
                EeyoLog.d("[Bt] Service receiver action - ACTION_BOND_STATE_CHANGED, bondState=$state")
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED == action) {
                state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)
                EeyoLog.d("[Bt] Service receiver action - ACTION_STATE_CHANGED, state=" + state + "(10:OFF,12:ON)")

                if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                    EeyoLog.d("[Bt] stopBle - STATE_TURNING_OFF, state=" + state + ", BleThd=" + if (eeyoBleThread == null) null else eeyoBleThread.hashCode())
                    releaseSmartWheelBleThd()
                    releaseChangeKeyThread()
                    Config.getActivity()?.activityComponent?.getBikeVM()?.setBtEnabled(false)
                } else if (state == BluetoothAdapter.STATE_ON) {
                    EeyoLog.d("[Bt] startBLE - STATE_ON, state=" + state + ", BleThd=" + if (eeyoBleThread == null) null else eeyoBleThread.hashCode())
                    releaseSmartWheelBleThd()
                    eeyoBleThread = EeyoBleThread(applicationContext, "SmartWheelBleThd", mCallback)
                    if (tempKey != null) {
                        SwxServBinder.setTempKey(null, tempKey)
                    }
                    doStartScan()
                    Config.getActivity()?.activityComponent?.getBikeVM()?.setBtEnabled(true)
                }
            }
        }
    }

    /**
     * Registered once from onCreate for adapter state and bond state changes; deInitBtReceiver
     * undoes it in onDestroy.
     */
    private fun initBtReceiver() {
        try {
            mBtStateReceiver.setStateBtCallBack(mBtStateCallBack)
            val filter = IntentFilter()
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            registerReceiver(mBtStateReceiver, filter)
        } catch (e: Exception) {
            EeyoLog.e("initBtReceiver:$e,${EeyoLog.getStackTrace(e)}")
        }
    }

    private fun deInitBtReceiver() {
        try {
            unregisterReceiver(mBtStateReceiver)
        } catch (e: Exception) {
            EeyoLog.e("initBtReceiver:$e,${EeyoLog.getStackTrace(e)}")
        }
    }

    /**
     * Helpers and the query are released before the receiver is unregistered; the BLE thread is
     * released last.
     */
    override fun onDestroy() {
        L.d("SwxService", "onDestroy")
        releaseQueryWheelData()
        releaseGetErrorCodeThread()
        releaseChangeKeyThread()
        releaseFotaThread()
        doDataTransferML0Stop()
        deInitBtReceiver()
        if (eeyoBleThread != null) {
            eeyoBleThread!!.release()
            eeyoBleThread = null
        }
    }

    /**
     * Needs a selected wheel. A stored result of 0 always proceeds. Any other value proceeds only
     * when certificate is true, the default; with certificate false it returns. At most one
     * change-key thread is started, and it asks for random numbers that come back as a 1801 reply.
     */
    fun doExchangeKey(certificate: Boolean = true) {
        try {
            val currWheel = Config.currentWheel
            if (currWheel == null) {
                EeyoLog.e("doExchangeKey: skip (wheel is null")
                return
            }
            val keyResult = Config.getChangeKeyResult(currWheel.wheelBLEName)
            if ((keyResult == 0)) {
                L.w("SwxService", "change key has not been done")
            } else if (certificate) {
                L.w("SwxService", "certificate fail, need to change key")
            } else {
                L.w("SwxService", "change key has been done")
                return
            }
            if (changeKeyHandlerThread == null) {
                changeKeyHandlerThread = ChangeKeyHandlerThread(this)
                changeKeyHandlerThread!!.doGetRandomsStart(this)
            } else {
                EeyoLog.d("doExchangeKey: skip (mChangeKeyHandlerThread not null)")
            }
        } catch (e: Exception) {
            EeyoLog.e("doExchangeKey():$e,${Utils.getStackTrace(e)}")
        }
    }

    private fun doResetExchangekey() {
        try {
            releaseChangeKeyThread()
        } catch (e: Exception) {
            EeyoLog.e("doResetExchangekey: $e,${Utils.getStackTrace(e)}")
        }
    }

    /**
     * Asks the existing change-key thread for random numbers again; without a thread it only logs.
     */
    fun retryChangeKey() {
        try {
            if (changeKeyHandlerThread != null) {
                changeKeyHandlerThread!!.doGetRandomsStart(this)
            }else{
                L.d("SwxService", "retryChangeKey: mChangeKeyHandlerThread is null")
            }
        } catch (e: Exception) {
            L.e("SwxService","retryChangeKey: $e, ${Utils.getStackTrace(e)}")
        }
    }

    /**
     * True only when a wheel is selected and its stored result is exactly 1; 0 or any other value
     * counts as not done.
     */
    fun hasChangeKeyBeenDone(): Boolean {
        val currWheel = Config.currentWheel
        if (currWheel != null) {
            val result = Config.getChangeKeyResult(currWheel.wheelBLEName)
            if (result == 1) {
                return true
            }
        }
        return false
    }

    private fun releaseSmartWheelBleThd() {
        try {
            if (eeyoBleThread != null) {
                eeyoBleThread!!.release()
            }
            eeyoBleThread = null
        } catch (e: Exception) {
            EeyoLog.e("releaseSmartWheelBleThd():$e,${Utils.getStackTrace(e)}")
        }

    }

    /**
     * Like the other release helpers below, it tolerates a null field and leaves it null after
     * releasing.
     */
    private fun releaseChangeKeyThread() {
        try {
            EeyoLog.d("releaseChangeKeyThread(): changeKeyHandlerThread: $changeKeyHandlerThread")
            changeKeyHandlerThread?.doRelease()
            changeKeyHandlerThread = null
        } catch (e: Exception) {
            EeyoLog.e("releaseChangeKeyThread():$e,${Utils.getStackTrace(e)}")
        }

    }

    private fun releaseFotaThread() {
        try {
            EeyoLog.d("releaseFotaThread(): fotaHandlerThread: $fotaHandlerThread")
            fotaHandlerThread?.releaseAll()
            fotaHandlerThread = null
        } catch (e: Exception) {
            EeyoLog.e("releaseFotaThread():$e,${Utils.getStackTrace(e)}")
        }
    }

    fun releaseGetErrorCodeThread() {
        L.d("SwxService", "releaseGetErrorCodeThread > getErrorCodeThread: $getErrorCodeThread")
        getErrorCodeThread?.releaseAll()
        getErrorCodeThread = null
    }

    private fun releaseQueryWheelData() {
        sequentialQuery?.release()
        sequentialQuery = null
    }

    /**
     * Stores 0 as the change-key result for the current wheel, which makes hasChangeKeyBeenDone
     * false; flag appears only in the log when no wheel is selected.
     */
    private fun setChangeKeyBeenDone(flag: Int) {
        val currWheel = Config.currentWheel
        if (currWheel != null) {
            Config.setChangeKeyResult(currWheel.wheelBLEName, 0)
        }else {
            L.e("SwxService", "setChangeKeyBeenDone: skip (wheel is null) $flag")
        }
    }

    private fun updateDeviceInfo(device: BluetoothDevice?) {
        currentDevice = device;
    }

    /**
     * The init block registers logCallBk when the companion is first initialised, so log calls
     * from the BLE library go through L; each method catches exceptions from L and falls back to
     * android Log.
     */
    companion object {
        private const val TAG = "SwxService"

        /**
         * Shared by every instance and read only in the 13010 branch of onGetEeyoDataArray.
         */
        var mPackInfoCount:Long = 0

        private var logCallBk: EeyoLog.LogCallBack = object : EeyoLog.LogCallBack {

            override fun d(tag: String, s: String) {
                try {
                    L.d(tag, s)
                } catch (e: Exception) {
                    Log.e("SwxService.d:", "$e,${EeyoLog.getStackTrace(e)}")
                }
            }

            override fun i(tag: String, s: String) {
                try {
                    L.i(tag, s)
                } catch (e: Exception) {
                    Log.e("SwxService.i:", "$e,${EeyoLog.getStackTrace(e)}")
                }
            }

            override fun w(tag: String, s: String) {
                try {
                    L.w(tag, s)
                } catch (e: Exception) {
                    Log.e("SwxService.w:", "$e,${EeyoLog.getStackTrace(e)}")
                }
            }

            override fun e(tag: String, s: String) {
                try {
                    L.e(tag, s)
                } catch (e: Exception) {
                    Log.e("SwxService.e:", "$e,${EeyoLog.getStackTrace(e)}")
                }
            }
        }

        /**
         * Codes from 0x1000 to 0x1010 and the string keys for command id and data; they lie
         * outside the wheel command ids that doSmartWheelCommand dispatches.
         */
        const val CMD_DO_EXCHANGE_KEY = 0x1004
        const val CMD_DO_DISCONNECT = 0x1005
        const val CMD_DO_START_SCAN = 0x1006
        const val CMD_DO_FOTA = 0x1007
        const val CMD_STOP_FOTA = 0x1008
        const val CMD_DATA_TRANSFER_ML0 = 0x1009
        const val CMD_DATA_TRANSFER_ML0_STOP = 0x100A
        const val CMD_SMARTWHEEL_COMMAND = 0x1003
        const val CMD_SMARTWHEEL_COMMAND_ID = "id"
        const val CMD_SMARTWHEEL_COMMAND_INT_DATA = "int_data"
        const val CMD_SMARTWHEEL_COMMAND_BYTE_DATA = "byte_data"
        const val CMD_REGISTER_CLIENT = 0x1000
        const val CMD_UNREGISTER_CLIENT = 0x1002
        const val CMD_TO_PAIR_MODE = 0x100C
        const val CMD_ML_GET0 = 0x100D
        const val CMD_ML_GET1 = 0x100E
        const val CMD_DO_QUERY_ERROR_CODE_LOG = 0x100F
        const val CMD_STOP_QUERY_ERROR_CODE_LOG = 0x1010
        /**
         * An index equal to LOG_START forces a fresh error-code query thread in doQueryErrorCode.
         */
        const val LOG_START = 800
        const val LOG_END = 999

        /**
         * Sent through the same sendToClient call as the wheel reply ids; they sit in the 110000
         * range so they differ from ids such as 11002 or 13010.
         */
        const val MSG_ON_DEVICE_CONNECTED = 110000
        const val MSG_ON_DEVICE_DISCONNECTED = 110001
        const val MSG_ON_FOTA_VERSION_SAME = 110002
        const val MSG_ON_EXCHANGE_KEY_FAIL = 110003
        const val MSG_ON_QUERY_ERROR_CODE_LOG_ING = 110004
        const val MSG_ON_QUERY_ERROR_CODE_LOG_RES = 110005

        init {
            EeyoLog.setCallback(logCallBk)
        }
    }
}
