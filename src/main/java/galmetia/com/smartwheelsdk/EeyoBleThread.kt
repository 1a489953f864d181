/*
 * Runs a dedicated handler thread that owns Bluetooth LE scanning, the table of connected wheel
 * devices and the outgoing byte stream. Public IEeyoCommand methods map numeric command codes to
 * byte arrays built by EeyoCommandUtility and post them as CMD_SEND_BLE messages. As a result,
 * every write, scan change and device add or removal is carried out in order on this one thread.
 * Scan results that match wheelName post CMD_ADD_DEVICE and then a stop-scan. Incoming
 * characteristic data is parsed and handed back through commandCallback. Devices are kept in a
 * SparseArray keyed by the hash code of their MAC address string.
 */
package galmetia.com.smartwheelsdk

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.util.SparseArray

import java.lang.ref.WeakReference
import java.util.Arrays
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * The thread starts itself during construction, so callers only create it, call initialBleScan
 * with the target name, and later call release. Only a weak reference to context is kept. Once
 * that context is collected, scan results are skipped and CMD_ADD_DEVICE throws inside the
 * handler, where the exception is logged.
 */
class EeyoBleThread(context: Context, threadName: String, private val commandCallback: EeyoCommandCallback) :
    HandlerThread(threadName), IEeyoCommand {

    companion object {
        /**
         * Largest slice sendBle writes per characteristic write. A longer command goes out as
         * several slices of this size plus a shorter tail.
         */
        const val DEF_MTU_SIZE = 20
        const val MAX_DATA_LENGTH = 512
        const val GATT_ERROR = 133
        const val GATT_INTERNAL_ERROR = 129
        const val GATT_CONN_TERMINATE_PEER_USER = 19
        const val GATT_CONN_TERMINATE_LOCAL_HOST = 22
        const val GATT_CONN_TIMEOUT = 8
        /**
         * Message codes for EeyoBleThreadHandler. Each code selects one branch of handleMessage,
         * and any other code is logged and passed to Handler's default handling.
         */
        const val CMD_START_SCAN = 10000
        const val CMD_STOP_SCAN = 10001
        const val CMD_SEND_BLE = 10002
        const val CMD_CHARACTERISTIC_CHANGED = 10003
        const val CMD_QUIT = 10004
        const val CMD_DEVICE_ON_CONNECTED = 10005
        const val CMD_DEVICE_ON_DISCONNECTED = 10006
        const val CMD_REMOVE_DEVICE = 10007
        const val CMD_ADD_DEVICE = 10008
        const val CMD_DO_DISCONNECT = 10009
        const val CMD_RESCAN_SERVICE = 10010
        const val CMD_DISCOVER_SERVICE_TIMEOUT = 10011

        private const val TAG = "BleThread"
        private const val TAG_SCAN = "ScanResult"
        private const val TAG_SEND_DATA = "SendData"

        /**
         * Advertised name for which onScanResult compares advertising bytes with wheelName instead
         * of comparing the device name.
         */
        private const val GALMETIA_EEYO = "Galmetia Eeyo"
    }

    /**
     * Handler bound to this thread's looper. Every branch runs on that thread, so connectedDevices
     * and scanCallback are read and changed here without locking, and a slow branch delays every
     * message queued behind it.
     */
    inner class EeyoBleThreadHandler(looper: Looper) : Handler(looper) {

        /**
         * Responses consumed by CMD_CHARACTERISTIC_CHANGED. A concurrent queue lets other threads
         * add to it, and each such message polls exactly one entry, oldest first.
         */
        val charChangedQueue = ConcurrentLinkedQueue<CharChangedResponse>()

        override fun handleMessage(msg: Message) {
            // Any exception from a branch is logged here, so the looper keeps running and later
            // messages are still handled.
            try {
                when (msg.what) {
                    // Stops the scan, then disconnects, closes and forgets every device, notifying
                    // commandCallback for each one.
                    CMD_DO_DISCONNECT -> {
                        EeyoLog.w(TAG, "msg:CMD_DO_DISCONNECT")
                        stopScan()
                        stopAllConnection()

                    }
                    CMD_CHARACTERISTIC_CHANGED -> {
                        // If more messages than responses have arrived, the extra message finds
                        // the queue empty and is only logged.
                        val response = charChangedQueue.poll()
                        if (response != null) {
                            EeyoCommandUtility.parseResponseData(
                                this@EeyoBleThread,
                                response.value,
                                commandCallback,
                                response.device
                            )
                        } else {
                            EeyoLog.w(TAG, "write request empty")
                        }
                    }
                    // Closes the scan and all connections before quitting, so no GATT link is left
                    // open when the thread ends. Looper quit discards any messages still queued
                    // behind this one.
                    CMD_QUIT -> {
                        EeyoLog.d(TAG, "msg:CMD_QUIT+${connectedDevices.size()}")
                        stopScan()
                        stopAllConnection()
                        this@EeyoBleThread.quit()
                    }
                    CMD_DEVICE_ON_CONNECTED -> {
                        EeyoLog.d(TAG, "msg:CMD_DEVICE_CONNECTED+${connectedDevices.size()}")
                        // Thread.sleep blocks this handler thread for one second before onConnect
                        // is reported, so sends and scan changes queued in the meantime wait as
                        // well.
                        sleep(1000) // 1 sec
                        val swa = msg.obj as BluetoothDevice
                        commandCallback.onConnect(swa)
                    }
                    CMD_DEVICE_ON_DISCONNECTED -> {
                        EeyoLog.d(TAG, "msg:CMD_DEVICE_ON_DISCONNECTED+${connectedDevices.size()}")
                        val swa = msg.obj as BluetoothDevice
                        onDeviceDisconnect(swa)
                        EeyoLog.d(TAG, "msg:CMD_DEVICE_ON_DISCONNECTED-${connectedDevices.size()}")
                    }
                    CMD_REMOVE_DEVICE -> {
                        EeyoLog.d(TAG, "msg:CMD_REMOVE_DEVICE+${connectedDevices.size()}")
                        val swa = msg.obj as BluetoothDevice
                        // This branch only drops the table entry. The GATT object is not
                        // disconnected or closed here, unlike in CMD_DISCOVER_SERVICE_TIMEOUT.
                        if (connectedDevices.indexOfKey(swa.address.hashCode()) >= 0) {
                            connectedDevices.remove(swa.address.hashCode())
                            EeyoLog.w(TAG, "remove device ${swa.address.hashCode()} success")
                        }
                        EeyoLog.d(
                            TAG, "msg:CMD_REMOVE_DEVICE-${connectedDevices.size()}," +
                                    swa.address + "," + swa.name
                        )
                    }
                    CMD_STOP_SCAN -> {
                        // A null object comes from stopBleScan and stops whichever scan is
                        // running.
                        EeyoLog.d(TAG, "msg:CMD_STOP_SCAN+${connectedDevices.size()}")
                        // A stop posted from a scan callback only applies to that same scan.
                        if (msg.obj == null || msg.obj === scanCallback) stopScan()
                    }
                    CMD_ADD_DEVICE -> {
                        EeyoLog.d(
                            TAG, "msg:CMD_ADD_DEVICE+ count=" +
                                    "${connectedDevices.size()}"
                        )
                        val swa = msg.obj as BluetoothDevice
                        // A device whose MAC hash is already present is skipped, so repeated scan
                        // hits for the same wheel create only one EeyoDevice.
                        if (connectedDevices.indexOfKey(swa.address.hashCode()) < 0) {
                            // EeyoDevice receives bleHandler and commandCallback. The !! throws if
                            // the weak context has been collected, and the outer catch logs it
                            // without adding the device.
                            val device =
                                EeyoDevice(this@EeyoBleThread.mContextRef.get()!!, swa, bleHandler, commandCallback)
                            connectedDevices.put(device.mac.hashCode(), device)
                            EeyoLog.d(
                                TAG,
                                "msg:CMD_ADD_DEVICE- count=${connectedDevices.size()}," +
                                        device.mac + "," + device.name + "," + device.hashCode()
                            )
                        } else {
                            EeyoLog.d(
                                TAG,
                                "msg:CMD_ADD_DEVICE-skip (already exist) count=${connectedDevices.size()}," +
                                        swa.address
                            )
                        }
                    } // 10008
                    CMD_DISCOVER_SERVICE_TIMEOUT -> {
                        EeyoLog.d(
                            TAG, "msg:CMD_DISCOVER_SERVICE_TIMEOUT+${connectedDevices.size()}"
                        )
                        val swa = msg.obj as BluetoothDevice
                        val device = connectedDevices.get(swa.address.hashCode())
                        if (device != null) {
                            // Tears down this device's GATT, drops the entry and queues a fresh
                            // CMD_ADD_DEVICE for the same BluetoothDevice, so the connection is
                            // rebuilt through the normal add path. A device not in the table is
                            // ignored.
                            val gatt = device.gatt
                            gatt.disconnect()
                            gatt.close()
                            connectedDevices.remove(swa.address.hashCode())

                            val msgAdd = Message()
                            msgAdd.what = CMD_ADD_DEVICE
                            msgAdd.obj = swa
                            this.sendMessage(msgAdd)
                        }
                    } //10011
                    CMD_START_SCAN -> {
                        EeyoLog.d(
                            TAG, "msg:CMD_START_SCAN+" +
                                    "${connectedDevices.size()}" +
                                    ", ScanCallBk=" + scanCallback
                        )

                        // startScan stops and replaces any scan that is already running.
                        startScan()
                    } // 10000
                    CMD_SEND_BLE -> {
                        // The key matches the one sendCommandToEeyo writes into the bundle. A
                        // message without it is dropped silently.
                        val data = msg.data.getByteArray("SendData")
                        if (data != null) {
                            sendBle(data)
                        }
                    } // 10002
                    else -> {
                        EeyoLog.w(TAG, "SmartWheelBleThd:skip(no id match)".replace("SmartWheelBleThd:", "SmartWheelBleThdHandler:"))
                        super.handleMessage(msg)
                    }
                }
            } catch (e: Exception) {
                EeyoLog.w(TAG, "SmartWheelBleThdHandler" + e + "," + EeyoLog.getStackTrace(e))
            }
        }
    }

    /**
     * Last key passed with command 1803, stored as given, including null. It can be read from
     * outside, but only doSetTempKey writes it.
     */
    var tempKey: ByteArray? = null
        private set
    /**
     * Name that initialBleScan tells the scan to look for. While it is empty, onScanResult never
     * reports a match.
     */
    var wheelName = ""
        private set
    /**
     * Non-null while a scan started by startScan is registered. It is also the identity that
     * tagged CMD_STOP_SCAN requests are checked against.
     */
    private var scanCallback: ScanCallbackImpl? = null
    private val mContextRef = WeakReference(context)
    /**
     * The key is the hash code of the MAC address string. Lookups by BluetoothDevice.address and
     * by EeyoDevice.mac reach the same entry when the two strings are equal.
     */
    private val connectedDevices = SparseArray<EeyoDevice>()
    /**
     * Counts named advertisements seen since the last match, used only to log every twentieth one.
     */
    private var scanCounter = 0

    /**
     * start() runs here, after the fields above are initialised and before bleHandler below.
     * Kotlin runs property initialisers and init blocks in declaration order, and bleHandler needs
     * the started thread's looper, which getLooper waits for.
     */
    init {
        EeyoLog.d(TAG, "thread name = $name, ver = 1.0")
        start()
    }

    // The looper is only available once the thread has been started
    private val bleHandler = EeyoBleThreadHandler(looper)

    /**
     * Integer-valued commands. Only 2001 is handled; any other code returns false without sending
     * anything.
     */
    override fun doEeyoCommand(command: Int, value: Int): Boolean =
        when (command) {
            2001 -> doQueryErrorCode(value)
            else -> false
        }

    /**
     * Byte-array commands. Each handled code queues one packet and returns true, except 1803,
     * which only stores the key and sends nothing. 1801 ignores data.
     */
    override fun doEeyoCommand(command: Int, data: ByteArray?): Boolean =
        when (command) {
            1901 -> doDataTransferStart(data)
            16001 -> doFotaDlValidate(data)
            16002 -> doFotaDl(data)
            1801 -> doGetRandomNumber(command)
            1802 -> doSetSecurityKey(data)
            1803 -> doSetTempKey(data)
            else -> {
                EeyoLog.e(TAG, "doSmartWheelCommand: skip (command no match) $command")
                false
            }
        }

    /**
     * Dispatches by range with exclusive bounds: 11001 to 11099 go to ECU info, 12001 to 12099 to
     * battery, and so on. A code inside a range that the inner table lacks, such as 12002, returns
     * false from the inner method and never reaches the final log.
     */
    override fun doGetEeyoData(command: Int): Boolean {
        EeyoLog.d(TAG, "doGetEeyoData > command=$command")
        if (command > 11000 && command < 11100) {
            return doGetECUInfo(command)
        } else if (command > 12000 && command < 12100) {
            return doGetBatteryInfo(command)
        } else if (command > 13000 && command < 13100) {
            return doGetMotorInfo(command)
        } else if (command > 14000 && command < 14100) {
            return doGetMotorSetting(command)
        }
        EeyoLog.e(TAG, "doGetSmartWheelData: skip (command no match) $command")
        return false
    }

    // set value at 14500+ structure, others at 17000+, except RTC setting.
    override fun doSetEeyoData(command: Int, value: IntArray): Boolean {
        EeyoLog.d(TAG, "doSetEeyoData > command=$command, value=$value")
        if (command > 14500 && command < 14600) {
            return doSetMotorSetting(command, value)
        } else if (command > 17000 && command < 17100) {
            return doSetECUSetting(command, value)
        } else if (command == 1601) {
            return doSetRTC(value)
        }
        EeyoLog.e(TAG, "doSetSmartWheelData: skip (command no match) $command, $value")
        return false
    }

    /**
     * Sends unconditionally; there is no return value to signal an unknown command.
     */
    override fun doGetLog(seqNumber: Int, command: Byte) {
        EeyoLog.d(TAG, "doGetLog() $seqNumber, $command")
        sendCommandToEeyo(EeyoCommandUtility.genGetLog(seqNumber, command))
    }

    /**
     * Unknown codes return false before anything is queued. Known codes queue the generated bytes
     * and return true.
     */
    override fun doRemoteControl(command: Int): Boolean {
        val data = when (command) {
            1001 -> EeyoCommandUtility.genLockCmd()
            1002 -> EeyoCommandUtility.genUnLockCmd()
            1003 -> EeyoCommandUtility.genEmergencyShutdownCmd()
            1004 -> EeyoCommandUtility.genQuitEmergencyCmd()
            1005 -> EeyoCommandUtility.genCertificationCmd()
            30001 -> EeyoCommandUtility.genSetToPairMode()
            30002 -> EeyoCommandUtility.genGetMLVersion()
            30003 -> EeyoCommandUtility.genGetMLFullData()
            else -> {
                EeyoLog.e(TAG, "doRemoteControl: skip (cmd is null)")
                return false
            }
        }

        EeyoLog.d(TAG, "doRemoteControl > command=$command, cmd=" + data.contentToString())
        sendCommandToEeyo(data ?: return false)
        return true
    }

    /**
     * Only 1601 is accepted. Unlike doSetEeyoData with 1601, the full Long time reaches genSetRTC
     * without first being held in an Int.
     */
    override fun doSetRTCTime(command: Int, time: Long): Boolean {
        val data: ByteArray = when (command) {
            1601 -> {
                EeyoCommandUtility.genSetRTC(time)
            }
            else -> {
                EeyoLog.e(TAG, "doSetRTCTime: skip (cmd is null) $command")
                return false
            }
        }
        sendCommandToEeyo(data)
        return true
    }

    /**
     * The command argument is only logged; the same reboot packet is sent for any value.
     */
    override fun doSystemReboot(command: Int): Boolean {
        val data = EeyoCommandUtility.genSystemRebootCmd()
        EeyoLog.d(TAG, "doSystemReboot > command=$command, cmd=" + data.contentToString())
        sendCommandToEeyo(data)
        return true
    }

    /**
     * Removing a pending CMD_START_SCAN first keeps a scan scheduled by initialBleScan from
     * starting again after the disconnect is handled.
     */
    override fun doDisconnect() {
        if (bleHandler.hasMessages(CMD_START_SCAN)) {
            EeyoLog.w(TAG, "doDisconnect():has CMD_START_SCAN in queue, remove it first")
            bleHandler.removeMessages(CMD_START_SCAN)
        } else {
            EeyoLog.d(TAG, "doDisconnect()")
        }
        bleHandler.sendEmptyMessage(CMD_DO_DISCONNECT)
    }

    private fun doSetTempKey(data: ByteArray?): Boolean {
        tempKey = data
        return true
    }

    private fun doDataTransferStart(data: ByteArray?): Boolean {
        sendCommandToEeyo(EeyoCommandUtility.genDataTransfer(data))
        return true
    }

    private fun doFotaDl(data: ByteArray?): Boolean {
        sendCommandToEeyo(EeyoCommandUtility.genFotaDownload(data))
        return true
    }

    private fun doFotaDlValidate(data: ByteArray?): Boolean {
        sendCommandToEeyo(EeyoCommandUtility.genFotaDownloadValidate(data))
        return true
    }

    /**
     * Codes such as 12002 fall inside the battery range but have no generator, so they log and
     * return false.
     */
    private fun doGetBatteryInfo(command: Int): Boolean {
        val data: ByteArray? = when (command) {
            12001 -> EeyoCommandUtility.genBatteryLevel()
            12003 -> EeyoCommandUtility.genBatteryVoltage()
            12004 -> EeyoCommandUtility.genBatteryTemp()
            12005 -> EeyoCommandUtility.genChargingState()
            else -> null
        }
        if (data == null) {
            EeyoLog.e(TAG, "doGetBatteryInfo: skip (cmd is null) $command")
            return false
        }
        sendCommandToEeyo(data)
        return true
    }

    private fun doGetECUInfo(command: Int): Boolean {
        val data: ByteArray? = when (command) {
            11001 -> EeyoCommandUtility.genCurrentStatus()
            11002 -> EeyoCommandUtility.genFirmwareVersion()
            11003 -> EeyoCommandUtility.genBootAppMode()
            11004 -> EeyoCommandUtility.genLogConfig()
            11005 -> EeyoCommandUtility.genRSSI()
            11006 -> EeyoCommandUtility.genProximityEnable()
            11007 -> EeyoCommandUtility.genAutoLockSeconds()
            11008 -> EeyoCommandUtility.genRxBoardUartEnable()
            11009 -> EeyoCommandUtility.genPairingStatus()
            else -> null
        }
        if (data == null) {
            EeyoLog.e(TAG, "doGetECUInfo: skip (cmd is null) $command")
            return false
        }
        sendCommandToEeyo(data)
        return true
    }

    private fun doGetMotorInfo(command: Int): Boolean {
        val data: ByteArray? = when (command) {
            13001 -> EeyoCommandUtility.genMotorCurrentMode()
            13003 -> EeyoCommandUtility.genMotorRPM()
            13004 -> EeyoCommandUtility.genMotorTorque()
            13005 -> EeyoCommandUtility.genMotorRidingInfo()
            13006 -> EeyoCommandUtility.genMotorBoostStatus()
            13007 -> EeyoCommandUtility.genMotorRegenStatus()
            13008 -> EeyoCommandUtility.genMotorTemperature()
            13009 -> EeyoCommandUtility.genMotorGetAssistRegen()
            13010 -> EeyoCommandUtility.genMotorDataSet()
            else -> null
        }
        if (data == null) {
            EeyoLog.e(TAG, "doGetMotorInfo: skip (cmd is null) $command")
            return false
        }
        sendCommandToEeyo(data)
        return true
    }

    private fun doGetMotorSetting(command: Int): Boolean {
        val data: ByteArray? = when (command) {
            14001 -> EeyoCommandUtility.genGetMotorSettingMode()
            14002 -> EeyoCommandUtility.genGetMotorAssist()
            14003 -> EeyoCommandUtility.genGetMotorRegen()
            14004 -> EeyoCommandUtility.genGetMotorBoost()
            14005 -> EeyoCommandUtility.genGetMotorThrottle()
            14006 -> EeyoCommandUtility.genGetNewAssistRegen()
            else -> null
        }
        if (data == null) {
            EeyoLog.e(TAG, "doGetMotorSetting: skip (cmd is null) $command")
            return false
        }
        sendCommandToEeyo(data)
        return true
    }

    private fun doGetRandomNumber(command: Int): Boolean {
        sendCommandToEeyo(EeyoCommandUtility.genRandomNumber())
        return true
    }

    /**
     * offset is widened to Long for genQueryErrorCode, and a negative value keeps its sign.
     */
    private fun doQueryErrorCode(offset: Int): Boolean {
        sendCommandToEeyo(EeyoCommandUtility.genQueryErrorCode(offset.toLong()))
        return true
    }

    /**
     * 14511 ignores value entirely, 14506 passes the whole array and 14509 reads two entries. All
     * other codes read only value[0].
     */
    private fun doSetMotorSetting(command: Int, value: IntArray): Boolean {
        val data: ByteArray? = when (command) {
            14501 -> EeyoCommandUtility.genSetMotorCurrentMode(value[0])
            14502 -> EeyoCommandUtility.genSetMotorAssist(value[0])
            14503 -> EeyoCommandUtility.genSetMotorRegen(value[0])
            14504
            -> EeyoCommandUtility.genSetMotorBoost(value[0])
            14505
            -> EeyoCommandUtility.genSetMotorThrottle(value[0])
            14506
            -> EeyoCommandUtility.genSetUserData(value)
            14507
            -> EeyoCommandUtility.genSetMotorPackInfoStartOrStop(value[0])
            14508
            -> EeyoCommandUtility.genSetMotorPackInfoSerial(value[0])
            14509
            -> EeyoCommandUtility.genSetNewAssistRegen(value[0], value[1])
            14510
            -> EeyoCommandUtility.genSetMotorSpeedLimit(value[0])
            14511
            -> EeyoCommandUtility.genResetRidingHistory()
            14512
            -> EeyoCommandUtility.genSetPwmFrequency(value[0])
            else -> null
        }
        if (data == null) {
            EeyoLog.e(TAG, "doSetMotorSetting: skip (cmd is null) $command")
            return false
        }
        sendCommandToEeyo(data)
        return true
    }

    /**
     * value[0] is an Int, so the time passed here is limited to the Int range before it is
     * widened. doSetRTCTime accepts a Long instead.
     */
    private fun doSetRTC(value: IntArray): Boolean {
        sendCommandToEeyo(EeyoCommandUtility.genSetRTC(value[0].toLong()))
        return true
    }

    private fun doSetSecurityKey(data: ByteArray?): Boolean {
        sendCommandToEeyo(EeyoCommandUtility.genSetPhoneSecurityKey(data))
        return true
    }

    /**
     * 17017 reads four entries and 17005 reads two. Codes 17008 to 17015 and any other code
     * without a generator return false.
     */
    private fun doSetECUSetting(command: Int, value: IntArray): Boolean {
        val data: ByteArray? = when (command) {
            17003 -> EeyoCommandUtility.genSetLogConfig(value[0])
            17004 ->
                EeyoCommandUtility.genSetIdleSecondsToAutoLock(value[0])
            17005 ->
                EeyoCommandUtility.genSetGPIONumber(value[0], value[1])
            17006 ->
                EeyoCommandUtility.genSetProximityOnOff(value[0])
            17007 ->
                EeyoCommandUtility.genSetRxBoardUartOnOff(value[0])

            17017 -> EeyoCommandUtility.genSetUserId(value[0], value[1], value[2], value[3])
            17016 -> {
                EeyoCommandUtility.genSet3PhaseLockerDisable(value[0])
            }
            else -> null
        }
        if (data == null) {
            EeyoLog.e(TAG, "doSetECUSetting: skip (cmd is null)$command,${Arrays.toString(value)}")
            return false
        }
        sendCommandToEeyo(data)
        return true
    }

    fun isBleScanning(): Boolean {
        return scanCallback != null
    }

    /**
     * Counts table entries rather than live links. A device stays in connectedDevices after
     * onDeviceDisconnect until CMD_REMOVE_DEVICE or a full disconnect removes it.
     */
    fun isBleConnected(): Boolean {
        val count = connectedDevices.size()
        EeyoLog.d(TAG, "connected device: $count")
        return count > 0
    }

    /**
     * Returns quietly when Bluetooth is absent or off. Otherwise it drops any pending scan
     * request, records the name to look for and schedules CMD_START_SCAN three seconds later.
     * Calling again within that time restarts the delay with the new name.
     */
    fun initialBleScan(swaName: String) {
        try {
            val adapter = BluetoothAdapter.getDefaultAdapter()
            if (adapter == null) {
                EeyoLog.e(TAG, "initialBleScan:skip (adapter is null)")
                return
            }
            if (!adapter.isEnabled) {
                EeyoLog.e(TAG, "initialBleScan:skip (isEnabled is false)")
                return
            }
            if (bleHandler.hasMessages(CMD_START_SCAN)) {
                EeyoLog.e(TAG, "handlerThread:already has CMD_START_SCAN")
                bleHandler.removeMessages(CMD_START_SCAN)
            }
            EeyoLog.w("${TAG}SmartWheelBleThd initialBleScan() name=$swaName")
            this.wheelName = swaName
            bleHandler.sendEmptyMessageDelayed(CMD_START_SCAN, 3000) // Hard coded
        } catch (e: Exception) {
            EeyoLog.e(TAG, "initialBleScan: exception=${EeyoLog.getStackTrace(e)}")
        }
    }

    /**
     * Queues bytes with no delay. They are written later on the handler thread, so returning from
     * this call does not mean they were sent.
     */
    fun sendCommandToEeyo(arr: ByteArray) {
        sendCommandToEeyo(arr, 0)
    }

    /**
     * Wraps the bytes in a Bundle under the key that CMD_SEND_BLE reads. A non-zero delayTime
     * schedules the send that many milliseconds later.
     */
    private fun sendCommandToEeyo(data: ByteArray, delayTime: Int) {
        val msg = Message.obtain(null, CMD_SEND_BLE)
        val bundle = Bundle()
        bundle.putByteArray("SendData", data)
        msg.data = bundle
        if (delayTime == 0) {
            bleHandler.sendMessage(msg)
        } else {
            bleHandler.sendMessageDelayed(msg, delayTime.toLong())
        }

    }

    /**
     * Reports onDisconnect only for a device found in the table, but always reports state 2002
     * afterwards. The entry itself is left in connectedDevices.
     */
    private fun onDeviceDisconnect(gatt: BluetoothDevice) {
        try {
            val swa = connectedDevices[gatt.address.hashCode()]
            if (swa == null) {
                EeyoLog.w(TAG, "onDeviceDisconnect: skip (swa is null)" + gatt.address)
            } else {
                commandCallback.onDisconnect(swa.device)
                EeyoLog.d(
                    TAG, "onDeviceDisconnect:" + gatt.address + ","
                            + swa.device + "," + swa.isConnected
                )
            }
            EeyoCommandUtility.notifyBLEState(2002, commandCallback, gatt)
        } catch (e: Exception) {
            EeyoLog.e(TAG, "onDeviceDisconnect:" + e + "," + EeyoLog.getStackTrace(e))
        }
    }

    /**
     * Runs on the handler thread and blocks it while waiting on each slice, so queued commands are
     * sent strictly one after another.
     */
    private fun sendBle(cmd: ByteArray) {
        try {
            // Bytes 2 to 5 are read as a little-endian length, used only for the log; for example
            // 0x10, 0x00, 0x00, 0x00 gives 16. A command shorter than six bytes throws here, and
            // the catch below drops it.
            val size = ((cmd[2].toInt() and 0xFF) + ((cmd[3].toInt() and 0xFF) shl 8) +
                    ((cmd[4].toInt() and 0xFF) shl 16) + ((cmd[5].toInt() and 0xFF) shl 24))
            val command = cmd[1].toInt() and 0xFF

            // Long commands are logged by size only, which keeps the log short.
            if (cmd.size < 200)
                EeyoLog.d(
                    TAG_SEND_DATA,
                    "sendBle send packet to BT wheel. Cmd: $command, size: $size, cmd = ${if (cmd.size < 100) EeyoLog.getStringData(
                        cmd
                    ) else "(cmd size over 100)"}"
                )
            else EeyoLog.d(
                TAG_SEND_DATA,
                "sendBle send packet to BT wheel. Cmd: $command, size: $size, command size = ${cmd.size}"
            )
            // With no devices in the table, the command is dropped, not retried later.
            if (connectedDevices.size() == 0) {
                EeyoLog.w(TAG_SEND_DATA, "sendBle: fail (BluetoothDevices is 0)")
                return
            }

            // continueFail counts failed waits in a row, across devices and slices, and any
            // success resets it.
            var continueFail = 0
            var copyIndex = 0
            var packageIndex = 0
            val end = cmd.size
            val time = System.currentTimeMillis()

            while (copyIndex < end) {
                val pack: ByteArray = when {
                    // The last slice takes whatever is left. A 45-byte command goes out as 20, 20
                    // and 5 bytes, because at copyIndex 40 the test 60 >= 45 picks a 5-byte array.
                    // A 40-byte command gives exactly two slices of 20.
                    copyIndex + DEF_MTU_SIZE >= end -> {
                        ByteArray(end - copyIndex)
                    }
                    else -> {
                        ByteArray(DEF_MTU_SIZE)
                    }
                }

                System.arraycopy(cmd, copyIndex, pack, 0, pack.size)
                copyIndex += pack.size
                packageIndex++

                // TODO: Multiple device send multiple package when scooter have 2 phones. Could be a problem!
                var waitTime = 500
                // Each slice is written to every connected device before the next slice is cut, so
                // with two devices the slices alternate between them.
                for (i in 0 until connectedDevices.size()) {
                    val smartWheelDevice = connectedDevices[connectedDevices.keyAt(i)]

                    if (!smartWheelDevice.isConnected) {
                        continue
                    }
                    val cur = System.currentTimeMillis()

                    // The flag reset, the write and the wait all happen while holding
                    // sendNotification. Any thread that notifies on that monitor must therefore
                    // wait until this thread is inside wait().
                    synchronized(smartWheelDevice.sendNotification) {
                        smartWheelDevice.isNotificationSent = false
                        smartWheelDevice.characteristicTX.value = pack
                        smartWheelDevice.characteristicTX.writeType =
                            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                        smartWheelDevice.gatt.writeCharacteristic(smartWheelDevice.characteristicTX)

                        // Commands of exactly 75 bytes, or longer than 300, wait up to ten seconds
                        // per slice; every other size waits up to one second. waitTime records
                        // which limit the last device used.
                        if (cmd.size != 75 && cmd.size <= 300) {
                            try {
                                smartWheelDevice.sendNotification.wait(1000)
                            } catch (e: Exception) {
                                EeyoLog.e(
                                    TAG,
                                    "waittime2:" + e + "," + EeyoLog.getStackTrace(e)
                                )
                            }
                            waitTime = 1000
                        } else {
                            try {
                                smartWheelDevice.sendNotification.wait(10000)
                            } catch (e: Exception) {
                                EeyoLog.e(
                                    TAG,
                                    "waittime:" + e + "," + EeyoLog.getStackTrace(e)
                                )
                            }
                            waitTime = 10000
                        }
                    }
                    // A wait that ends with the flag still false, whether by timeout or
                    // interruption, counts as a failure.
                    if (!smartWheelDevice.isNotificationSent) {
                        EeyoLog.e(
                            TAG,
                            "continue: fail, continueFail=" + continueFail + ", size=" +
                                    cmd.size + ", ms=" + (System.currentTimeMillis() - cur) + ", device=" + smartWheelDevice.device.address
                        )
                        continueFail++
                    } else {
                        continueFail = 0
                    }

                }

                if (packageIndex % 50 == 0)
                    EeyoLog.d(
                        TAG,
                        "sendBle: continue send_count=$packageIndex,${DEF_MTU_SIZE}"
                    )

                // Under the ten-second limit, a single failure ends the whole command. Under the
                // one-second limit, sending continues until ten failures in a row. For example,
                // with one device and a 40-byte command, a timed-out first slice leaves
                // continueFail at 1, and the second slice is still sent.
                if (waitTime >= 10000 && continueFail > 0) {
                    EeyoLog.e(
                        TAG,
                        "sendBle: skip (wait over 10 secs)" + copyIndex + "/" + cmd.size
                    )
                    return
                } else if (continueFail >= 10) {
                    EeyoLog.e(
                        TAG,
                        "sendBle: skip (continue_fail is over 10)" + copyIndex + "/" + cmd.size
                    )
                    return
                }

                // Logged after every slice, so the elapsed ms keeps growing until the last slice.
                val durationTime = System.currentTimeMillis()
                EeyoLog.d(
                    TAG, "sendBle: complete send_count=$packageIndex, " +
                            "size=" + cmd.size + "," + DEF_MTU_SIZE + ", ms=" + (durationTime - time)
                )
            }
        } catch (e: Exception) {
            EeyoLog.e(TAG, "sendBle: " + e + "/" + EeyoLog.getStackTrace(e))
        }
    }

    /**
     * Changes to the scan and to the device table are posted to bleHandler rather than made here;
     * only scanCounter is updated directly.
     */
    private inner class ScanCallbackImpl : ScanCallback() {
        /**
         * Batched results are only counted in the log, and no device is added from them.
         */
        override fun onBatchScanResults(results: List<ScanResult>) {
            try {
                EeyoLog.d(TAG, "onBatchScanResults:" + results.size)
            } catch (e: Exception) {
                EeyoLog.e(TAG, "onBatchScanResults:" + e + "," + EeyoLog.getStackTrace(e))
            }
        }

        override fun onScanResult(callbackType: Int, result: ScanResult) {
            EeyoLog.d(TAG_SCAN, "onScanResult > name=${result.device.name}, address=${result.device.address}")
            if (mContextRef.get() == null) {
                EeyoLog.w(TAG_SCAN, "skip scan (mContextRef is null)")
                return
            }
            try {
                val bleDevice = result.device
                val deviceName = bleDevice.name
                val macAddress = bleDevice.address
                val scanRecord = result.scanRecord
                // Advertisements without a name are ignored before they are counted.
                if (deviceName.isNullOrEmpty()) return
                scanCounter++
                if (scanCounter % 20 == 0) EeyoLog.i(TAG_SCAN, "keep scanning, counter: $scanCounter")
                // Two matching rules apply. For the GALMETIA_EEYO name, the advertising bytes as a
                // String must equal wheelName exactly, case included. For any other name, the
                // device name must equal wheelName ignoring case. The apply blocks only log and
                // pass the Boolean through.
                val findWheel = if (deviceName.equals(GALMETIA_EEYO, true)) {
                    // More than 16 record bytes are required so the copy below, which takes
                    // indices 7 to 15 (nine bytes, end exclusive), stays in bounds.
                    if (scanRecord == null || scanRecord.bytes == null || scanRecord.bytes.size <= 16) {
                        return
                    }
                    // The wheel name is carried in advertising bytes 7 until 16
                    val advertiseData = String(
                        Arrays.copyOfRange(
                            scanRecord.bytes,
                            7,
                            16)
                    )
                    EeyoLog.d(
                        TAG_SCAN, "finding $wheelName, " +
                                "name=$deviceName, advertising data=$advertiseData, " +
                                "RSSI=${result.rssi}, callbackType=$callbackType, mac=$macAddress, " +
                                "state=${bleDevice.bondState}, connectedDevices=${connectedDevices.size()}, deviceName=${scanRecord.deviceName}"
                    )
                    (wheelName.isNotEmpty() && wheelName == advertiseData) .apply {
                        if (this) {
                            EeyoLog.i(TAG_SCAN, "find wheel (use adv data check)")
                        }
                    }
                } else {
                    deviceName.equals(wheelName, true) .apply {
                        if (this) {
                            EeyoLog.i(TAG_SCAN, "find wheel (use ble name check)")
                        }
                    }
                }

                if (findWheel) {
                    // A weak signal is only logged; it does not prevent the connection.
                    if (result.rssi < -70)
                    {
                        EeyoLog.w(TAG_SCAN, "try to connect to low RSSI (${result.rssi}) device")
                    }
                    // A wheel already in the table is not added again, but the scan still stops.
                    if (connectedDevices.indexOfKey(macAddress.hashCode()) < 0) {
                        EeyoLog.d(TAG_SCAN, "connecting to $deviceName ($macAddress)")
                        val msgAdd = Message()
                        msgAdd.what = CMD_ADD_DEVICE
                        msgAdd.obj = bleDevice
                        bleHandler.sendMessage(msgAdd)
                    } else
                        EeyoLog.w(TAG_SCAN, "already connect to $deviceName ($macAddress)")
                    // Passing this callback lets the handler ignore the stop if a newer scan has
                    // replaced this one.
                    bleHandler.sendMessage(bleHandler.obtainMessage(CMD_STOP_SCAN, this))
                    // Reset so the every-twentieth log starts counting afresh for the next scan.
                    scanCounter = 0
                }
            } catch (e: Exception) {
                EeyoLog.e(
                    TAG_SCAN,
                    "Exception: " + e + ", " + EeyoLog.getStackTrace(e)
                )
            }
        }

        override fun onScanFailed(errorCode: Int) {
            try {
                EeyoLog.d(TAG, "onScanFailed:$errorCode")
                // A failed scan is closed through the same tagged stop as a match, so scanCallback
                // is cleared and onScanStop is reported.
                bleHandler.sendMessage(bleHandler.obtainMessage(CMD_STOP_SCAN, this))
            } catch (e: Exception) {
                EeyoLog.e(TAG, "onScanFailed:" + e + "," + EeyoLog.getStackTrace(e))
            }
        }

    }


    /**
     * Runs on the handler thread through CMD_START_SCAN. Any previous scan is stopped first so
     * only one callback is registered. The new callback is stored before startScan is called, so
     * its stop requests pass the identity check in CMD_STOP_SCAN.
     */
    private fun startScan() {
        try {
            EeyoLog.d(TAG_SCAN, "startScan > start")
            val adapter = BluetoothAdapter.getDefaultAdapter()
            if (adapter == null) {
                EeyoLog.e(TAG, "startScan:skip (adapter is null)")
                return
            }
            val scanner = adapter.bluetoothLeScanner
            if (scanner == null) {
                EeyoLog.e(TAG, "startScan:skip (scanner is null)")
                return
            }

            if (scanCallback != null) {
                EeyoLog.w(TAG, "startScan: do stopScan firstly (mScanCallback is null)")
                stopScan()
                scanCallback = null
            }

            scanCallback = ScanCallbackImpl()
            scanner.startScan(scanCallback)
            commandCallback.onScanStart()
            EeyoLog.d(TAG_SCAN, "startScan > end")
        } catch (e: Exception) {
            EeyoLog.e(TAG, "startScan:" + e + "," + EeyoLog.getStackTrace(e))
        }

    }

    /**
     * Returns true when nothing was scanning or the scan stopped. Returns false when the adapter
     * or scanner is missing or stopping throws; in that case scanCallback stays set and
     * isBleScanning still reports true.
     */
    private fun stopScan(): Boolean {
        return try {
            if (scanCallback == null) {
                EeyoLog.d(TAG, "stopScan:skip (mScanCallback is null)")
                return true
            }
            val adapter = BluetoothAdapter.getDefaultAdapter()
            if (adapter == null) {
                EeyoLog.e(TAG, "startScan:skip (adapter is null)")
                return false
            }
            val scanner = adapter.bluetoothLeScanner
            if (scanner == null) {
                EeyoLog.e(TAG, "startScan:skip (scanner is null)")
                return false
            }
            scanner.stopScan(scanCallback)
            scanCallback = null
            commandCallback.onScanStop()
            true
        } catch (e: Exception) {
            EeyoLog.e(TAG, "stopScan:" + e + "," + EeyoLog.getStackTrace(e))
            false
        }
    }

    /**
     * Each device is closed inside its own try, so one failing GATT does not leave the others
     * open. The table is then cleared, and state 2002 is reported once with no device.
     */
    private fun stopAllConnection() {
        try {
            var kv: EeyoDevice
            var key: Int
            for (i in 0 until connectedDevices.size()) {
                key = connectedDevices.keyAt(i)
                kv = connectedDevices.valueAt(i)
                try {
                    val device = kv.gatt
                    device.disconnect()
                    device.close()
                    commandCallback.onDisconnect(kv.device)
                } catch (e: Exception) {
                    EeyoLog.e(
                        TAG,
                        "stopAllConnection:" + e + "," + EeyoLog.getStackTrace(e)
                    )
                }
            }
            connectedDevices.clear()
            EeyoLog.w(TAG, "deviceList cleared!")
            EeyoCommandUtility.notifyBLEState(2002, commandCallback, null)
        } catch (e: Exception) {
            EeyoLog.e(TAG, "stopAllConnection:" + e + "," + EeyoLog.getStackTrace(e))
        }
    }

    /**
     * Posts CMD_QUIT instead of quitting directly, so commands queued earlier are handled first
     * and connections are closed on the handler thread.
     */
    fun release() {
        try {
            bleHandler.sendEmptyMessage(CMD_QUIT)
        } catch (e: Exception) {
            EeyoLog.e(TAG, "release: exception = " + EeyoLog.getStackTrace(e))
        }
    }

    /**
     * Always returns true, because the stop is only queued and its outcome is not reported here.
     */
    fun stopBleScan(): Boolean {
        try {
            bleHandler.sendEmptyMessage(CMD_STOP_SCAN)
        } catch (e: Exception) {
            EeyoLog.e(TAG, "stopBleScan: exception= " + EeyoLog.getStackTrace(e))
        }
        return true
    }
}
