/*
 * Keeps per-device wheel state and a buffer of riding-log samples, both keyed by
 * BluetoothDevice.hashCode() in SparseArrays, and links them to a handler thread and a location
 * thread. initData must run first: it creates both threads and hands them callbacks. Through these
 * callbacks the handler thread pulls packed wheel state and drains the sample buffer, and the
 * location thread pushes fixes. Connect, disconnect, lock and unlock events set flags and start or
 * stop the threads' work. addRidingData decodes numbered wheel commands into the per-device
 * record, and for one command it appends a sample stamped with the last known location. Error
 * codes are stored as a gzip-compressed serialized list in app-private storage.
 */
package com.galmetia.smartwheel.service

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.location.Location
import android.util.SparseArray

import com.galmetia.smartwheel.App
import com.galmetia.smartwheel.helper.RideSummary
import com.galmetia.smartwheel.helper.Utils
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.AppDatabase
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.model.EeyoBehavior
import com.galmetia.smartwheel.model.LocalRidingLogDao
import com.galmetia.smartwheel.utils.getDistanceMeter
import com.galmetia.smartwheel.webapi.model.WheelStateInData

import galmetia.com.smartwheelsdk.EeyoFirmwareVersion
import galmetia.com.smartwheelsdk.EeyoLog

import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * 定義跟下層有相關的管理程式碼統一放到這邊
 */

object DataCollectionMgr {
    const val TAG = "DataCollectionMgr"
    /**
     * Created once, when the object is first touched, from App.context, so App.context must
     * already be set by then.
     */
    private val logDatabase = AppDatabase.getDatabase(App.context)
    private var errorCode = ArrayList<WheelErrorCode>()

    /**
     * getWheelData(device) adds entries here the first time a device is seen, and
     * getWheelData(mac) scans the values by address.
     */
    private val devicesData = SparseArray<DataCollectionWheelData>()
    /**
     * onFetchingCacheLogCallback empties this buffer by swapping in a fresh list, so each sample
     * is handed out once.
     */
    private val deviceLogData = SparseArray<MutableList<RidingLogData>>()

    private var swxService: SwxService? = null

    private var location: Location? = null
    var isUnlock = false
        private set
    var isConnected = false
        private set

    private var locationThd : DataCollectionLocThread? = null

    private var handlerThd : DataCollectionHandlerThread? = null

    /**
     * Holds the time of the last wheel query or connect, and onDataCollectionCallback uses it to
     * send at most one query every 30 seconds.
     */
    private var prevQueryTime : Long = 0

    /**
     * Must run before the connection and lock handlers, because they dereference handlerThd and
     * locationThd with !!. If it has not run, those calls throw and the error is only logged.
     */
    fun initData(service: SwxService?, context: Context) {
        EeyoLog.d("DataCollectionMgr initData:$context")
        swxService = service
        handlerThd = DataCollectionHandlerThread("DataCollectionThd", this, dataCallBack)
        locationThd = DataCollectionLocThread(context,mGetDataCallBack)
        handlerThd?.checkDatabase()
    }

    val dao: LocalRidingLogDao
        get() = logDatabase.localRidingLogDao()

    /**
     * A locked ecuStatus (2) is logged but does not stop the unlock. Any exception, including a
     * missing initData, is logged and swallowed.
     */
    fun onUnlock(device: BluetoothDevice) {

        try {
            val wheelData = getWheelData(device)!!

            if (wheelData!!.ecuStatus == 2) {
                L.e(TAG, "onUnlock but ecu status is lock!")
            }

            wheelData!!.isUnlock = true
            isUnlock = true

            handlerThd!!.startCollectingData(device)
        }catch (e : Exception){
            EeyoLog.e("$TAG onUnlock: $e, ${EeyoLog.getStackTrace(e)}")
        }
    }

    /**
     * Mirrors onUnlock: an ecuStatus of 1 is only logged, and collection stops on the handler
     * thread.
     */
    fun onLock(device: BluetoothDevice) {

        try {
            val wheelData = getWheelData(device)

            if (wheelData!!.ecuStatus == 1) {
                L.e(TAG, "onLock but ecu status is unlock!")
            }

            wheelData!!.isUnlock = false
            isUnlock = false

            handlerThd!!.stopCollectingData()
        }catch (e : Exception){
            EeyoLog.e("$TAG onUnlock: $e, ${EeyoLog.getStackTrace(e)}")
        }
    }

    fun onBLEConnect(device: BluetoothDevice) {

        try {
            val wheelData = getWheelData(device)

            wheelData!!.isConnect = true
            isConnected = true

            // Resets the throttle, so the first periodic query comes no sooner than 30 seconds
            // after connecting.
            prevQueryTime = System.currentTimeMillis()

            handlerThd!!.startUpdatingStatus(device)
            locationThd!!.startCollectLocation()
        }catch (e : Exception){
            EeyoLog.e("$TAG onConnect:$e,${EeyoLog.getStackTrace(e)}")
        }
    }

    fun onBLEDisconnect(device: BluetoothDevice) {

        try {
            val wheelData = getWheelData(device)

            wheelData!!.isConnect = false
            isConnected = false

            handlerThd!!.stopUpdatingStatus()
            locationThd!!.stopCollectLocation()
        }catch (e : Exception){
            EeyoLog.e("$TAG onDisconnect:$e,${EeyoLog.getStackTrace(e)}")
        }
    }

    /**
     * The layout of value depends on command, and single-value commands read index 0. Command ids
     * not listed here are ignored. An array shorter than a command expects throws out of this
     * method, which has no try/catch.
     */
    fun addRidingData(device: BluetoothDevice?, command: Int, value: IntArray) {

        if (device == null) {
            L.e(TAG, " addRidingData:skip (device is null)")
            return
        }

        val wheelData = getWheelData(device)
        // Creates the buffer for a new device, so isCacheEmpty and onFetchingCacheLogCallback find
        // a list for its hash afterwards.
        val ridingLogData = getRidingLogData(device)!!

        // command ids reported by the wheel
        when (command) {
            11001 -> {
                wheelData!!.ecuStatus = value[0]
                EeyoLog.d("$TAG wheelData: ecuStatus=" + wheelData!!.ecuStatus + " (1: Unlocked 2: Locked)")
            }

            11003 -> {
                wheelData!!.ecuMode = value[0]
                EeyoLog.d("$TAG wheelData: ecuMode=" + wheelData!!.ecuMode + " (1: BootLoader 2:Application)")
            }

            12001 -> {
                wheelData!!.batteryLevel = value[0]
                EeyoLog.d("$TAG wheelData: batteryLevel=" + wheelData!!.batteryLevel)
            }

            // The whole array is stored, and the parse result here is not kept. packWheelState
            // parses the stored array again when it packs state.
            11002 -> {
                wheelData!!.fwVersion = value
                EeyoFirmwareVersion.parse(wheelData!!.fwVersion)
            }

            11005 -> {
                wheelData!!.rssi = value[0]
                EeyoLog.d("$TAG wheelData: rssi = " + wheelData!!.rssi)
            }

            13006 -> {
                wheelData!!.boostStatus = value[0]
                EeyoLog.d("$TAG wheelData: motorStatus = " + wheelData!!.motorStatus + " (0:unable boost 1:in boost 2:ready for boost)")
            }

            12003 -> {
                wheelData!!.batteryVoltage = value[0]
                EeyoLog.d("$TAG wheelData: batteryVoltage=" + wheelData!!.batteryVoltage)
            }

            12004 -> {
                wheelData!!.batteryTemp = value[0]
                EeyoLog.d("$TAG wheelData: batteryTemp=" + wheelData!!.batteryTemp)
            }

            13008 -> {
                wheelData!!.motorTemperature = value[0]
                EeyoLog.d("$TAG wheelData: motorTemperature = " + wheelData!!.motorTemperature + " (0:no regen, 1 regen)")
            }

            13007 -> {
                wheelData!!.regenStatus = value[0]
                EeyoLog.d("$TAG wheelData: regenStatus = " + wheelData!!.regenStatus + " (0:no regen, 1 regen)")
            }
            13003 -> {
                wheelData!!.rpm = value[0]
                EeyoLog.d("$TAG wheelData: rpm = " + wheelData!!.rpm)
            }
            // Index 0 is input torque and index 1 is output torque.
            13004 -> {
                wheelData!!.inputTor = value[0]
                wheelData!!.outputTor = value[1]
                EeyoLog.d("$TAG wheelData: tor = " + wheelData!!.inputTor + ", " + wheelData!!.outputTor)
            }
            13005 -> {
                EeyoLog.d("$TAG MOTOR_RIDING_INFO > wheelData: revolution = " + value[1] + ", isEeyoStandby = " + Config.eeyoWheelOff)
            }
            // For a packed riding sample, index 0 is rpm, 1 input torque, 2 output torque, 3 a raw
            // distance converted by getDistanceMeter, and 5 time. Index 4 is not read, so at least
            // six values are needed.
            13010 -> {

                val rpm = value[0]
                val inputTorque = value[1]
                val outputTorque = value[2]
                val distance = getDistanceMeter(value[3])
                val time = value[5]
                val timestamp = System.currentTimeMillis()
                val longitude : Double
                val latitude : Double

                // Until a fix arrives, or after a null fix, samples are recorded at 0.0, 0.0.
                if(location != null) {
                    longitude = location!!.longitude
                    latitude = location!!.latitude
                }else{
                    longitude = 0.0
                    latitude = 0.0
                }

                val data = RidingLogData(rpm, inputTorque, outputTorque, distance, time, timestamp,
                        longitude, latitude)
                ridingLogData.add(data)

                // update riding info data
                wheelData!!.rpm = data.rpm
                wheelData!!.inputTor = data.inputTorque
                wheelData!!.outputTor = data.outputTorque
                wheelData!!.distance = data.distance

                // Logs one pack in ten, going by SwxService.mPackInfoCount. For example, a count
                // of 20 logs and 21 does not.
                if (SwxService.mPackInfoCount % 10 == 0L) {
                    EeyoLog.d("$TAG wheelData: MOTOR_PACK_INFO=" + data.toJson())
                }

                // Session distance advances only while Config.eeyoWheelOff is false.
                if (!Config.eeyoWheelOff) {
                    EeyoBehavior.updateSessionDistance(data.distance)
                }
            }
        }
    }

    /**
     * Reads the file, not the in-memory errorCode field. A missing file or unreadable content
     * leaves the list empty.
     */
    fun getErrorCode(): List<WheelErrorCode> {
        var errorCode: ArrayList<WheelErrorCode> = ArrayList()
        try {
            val fis: FileInputStream = App.context.openFileInput("error_code.gzip")
            fis.use {
                val gzipIn = GZIPInputStream (fis)
                val ois = ObjectInputStream(gzipIn)
                errorCode = ois.readObject() as java.util.ArrayList<WheelErrorCode>
                ois.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return errorCode
    }

    /**
     * Updates the memory copy first, then replaces the whole file, since MODE_PRIVATE truncates
     * it. Closing oos finishes the gzip stream before fos closes.
     */
    fun setErrorCode(errorCode: ArrayList<WheelErrorCode>) {
        this.errorCode = errorCode

        try {
            val fos: FileOutputStream =
                App.context.openFileOutput("error_code.gzip", Context.MODE_PRIVATE)
            fos.use {
                val gzipOut = GZIPOutputStream(fos)
                val oos = ObjectOutputStream(gzipOut)
                oos.writeObject(errorCode)
                oos.close()
                fos.close()
            }
        } catch (e: Exception) {
            L.e(TAG, "file not found or IO exception")
            e.printStackTrace()
        }
    }

    private val dataCallBack = object : DataCollectionHandlerThread.IGetDataCallBack{
        override fun isCacheEmpty(hash : Int): Boolean {
            // Expects a list for hash, which getRidingLogData creates on the first addRidingData
            // call for that device.
            return deviceLogData.get(hash).size == 0
        }

        // packWheelState returns null when no current wheel is configured, and the !! then throws.
        // Even so, the finally block still runs the throttled query. For example, with
        // prevQueryTime at 0 and the clock at 45000 ms, it queries and sets prevQueryTime to
        // 45000. At 60000 ms only 15000 ms have passed, so it skips.
        override fun onDataCollectionCallback(hash : Int): WheelStateInData {
            try {
                val wheelData = devicesData.get(hash)
                return packWheelState(wheelData)!!
            }finally {
                try {
                    if ((System.currentTimeMillis() - prevQueryTime)>30*1000) {
                        swxService!!.queryWheelData()
                        prevQueryTime = System.currentTimeMillis()
                    }
                }catch (e : Exception){
                    L.e(TAG,"queryWheelData: "+ e +", " + Utils.getStackTrace(e))
                }
            }
        }

        override fun onFetchingCacheLogCallback(hash : Int): List<RidingLogData> {
            //ridinglog
            val list = deviceLogData.get(hash)
            // Handing back the old list and storing a new one gives the caller the drained
            // samples, while later addRidingData calls fill the fresh list.
            deviceLogData.put(hash, ArrayList())
            return list
        }
    }

    /**
     * A null fix clears the stored location, so later samples get 0.0, 0.0. A non-null fix is also
     * added to the ride route.
     */
    private val mGetDataCallBack = object : DataCollectionLocThread.IDataCollectionLocCallBack{
        override fun onLocationCallBack(lc: Location?){
            DataCollectionMgr.location = lc
            if(lc!=null)
                RideSummary.addRoute(lc)
        }
    }

    /**
     * Creates the record on first lookup, so this overload never returns null.
     */
    fun getWheelData(device: BluetoothDevice): DataCollectionWheelData {

        val hash = device.hashCode()

        var data = devicesData.get(hash)

        if (data == null) {
            data = DataCollectionWheelData(device)
            devicesData.put(hash, data)
        }

        return data
    }

    /**
     * Scans linearly and compares each record's device address with mac. It returns the first
     * match, or null if none matches or the scan throws.
     */
    fun getWheelData(mac: String?): DataCollectionWheelData? {

        try{
            var i = 0

            val size = devicesData.size()

            while (i < size) {

                devicesData.keyAt(i)
                val data = devicesData.valueAt(i)

                if (data.device?.address == mac) {
                    return data
                }

                i++
            }
        }catch (e : Exception){
            EeyoLog.e("$TAG getWheelData:$e,${EeyoLog.getStackTrace(e)}")
        }

        return null
    }

    /**
     * Uses the same create-on-first-lookup pattern as getWheelData(device), keyed by the same
     * hash.
     */
    fun getRidingLogData(device: BluetoothDevice): MutableList<RidingLogData> {

        val hash = device.hashCode()

        var data = deviceLogData.get(hash)

        if (data == null) {
            data = ArrayList()
            deviceLogData.put(hash, data)
        }

        return data
    }

    /**
     * model, sn and hwVersion are the first, second and fifth components of the configured wheel.
     * Firmware is parsed from the stored array, and battery and status fields come from the device
     * record.
     */
    private fun packWheelState(wheelData: DataCollectionWheelData): WheelStateInData? {
        val wheel = Config.getCurrentWheel()
        if(wheel!=null) {
            val (model, sn, _, _, hwVersion) = wheel
            return WheelStateInData(model, sn, EeyoFirmwareVersion.parse(wheelData.fwVersion), hwVersion,
                    wheelData.motorStatus, wheelData.boostStatus, wheelData.batteryLevel, wheelData.batteryVoltage, wheelData.batteryTemp)
        }
        return null
    }
}
