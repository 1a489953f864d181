/*
 * Runs a background looper that moves ride data from a per-device cache to the server and, when an
 * upload fails, into a local database that is drained later. Callers start the log loop and the
 * status loop with a Bluetooth device. Each handled message re-posts itself with that device while
 * its flag, isCollecting or isUpdating, stays set, so the stop methods end a loop by clearing the
 * flag. Log batches come from the callback and are serialized, packed and posted; failed batches
 * go to manager.dao. The database drain runs once the cache is empty, or when checkDatabase finds
 * rows.
 */
package com.galmetia.smartwheel.service

import android.bluetooth.BluetoothDevice
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import com.galmetia.smartwheel.helper.JsonUtils
import com.galmetia.smartwheel.helper.NetworkHelper
import com.galmetia.smartwheel.helper.Utils
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.model.LocalRidingLog
import com.galmetia.smartwheel.utils.Jsonh
import com.galmetia.smartwheel.webapi.RetrofitClient
import com.galmetia.smartwheel.webapi.model.RidingStatusData
import com.galmetia.smartwheel.webapi.model.WheelStateInData
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONArray

/**
 * start() runs before the handler is built because Handler(looper) needs this thread's looper, and
 * getLooper waits until it is ready; public methods can be called right after construction.
 */
class DataCollectionHandlerThread(name: String, manager: DataCollectionMgr, callback: IGetDataCallBack) : HandlerThread(name) {

    companion object {
        const val TAG = "DataCollection"
        const val MSG_QUIT = -1
        const val MSG_UPLOAD_RIDING_LOG = 1001
        const val MSG_UPDATE_RIDING_STATUS = 1002
        const val MSG_UPLOAD_FROM_DATABASE = 1003
        const val MSG_CHECK_DATABASE = 1004
        /**
         * This is the maximum number of cached entries per request. For example, 130 entries go
         * out as batches of 60, 60 and 10.
         */
        const val DATA_UPLOAD_BUFFER = 60
        /**
         * Used by the database drain: 10 s before another pass while rows remain, 60 s while the
         * network is down, and 5 s after checkDatabase finds rows.
         */
        const val UPLOAD_DELAY = 10000
        const val UPLOAD_DELAY_3 = 60000
        const val UPLOAD_DELAY_2 = 5000
        const val UPDATE_DELAY = 30000
    }

    private lateinit var handler: Handler
    /**
     * The start and stop methods write this flag on the caller's thread, and the handler reads it
     * before re-posting.
     */
    private var isCollecting: Boolean = false
    /**
     * When this flag is false, the status loop does not post its next message.
     */
    private var isUpdating: Boolean = false

    /**
     * Each method is keyed by device.hashCode(). The first supplies the entries for one upload
     * pass, isCacheEmpty chooses between another fast pass and the database drain, and the last
     * supplies the battery reading for status updates.
     */
    interface IGetDataCallBack {
        fun onFetchingCacheLogCallback(hash: Int): List<RidingLogData>
        fun isCacheEmpty(hash: Int): Boolean
        fun onDataCollectionCallback(hash: Int): WheelStateInData
    }

    init {
        start()
        handler = object : Handler(looper) {
            override fun handleMessage(msg: Message) {
                try {
                    when (msg.what) {
                        MSG_QUIT -> {
                            //stop looper thread
                            L.d(TAG, " handleMessage:" + msg.what + "(MSG_QUIT)")
                            // quit() ends the looper, and it drops any messages still queued,
                            // delayed ones included.
                            quit()
                        }
                        MSG_UPLOAD_RIDING_LOG -> {
                            L.d(TAG, "handleMessage:" + msg.what + "(MSG_UPLOAD_RIDING_LOG)")
                            var isWait = false
                            // If obj is null, as startCollectingData allows, this cast throws; the
                            // outer catch logs it, and nothing is re-posted.
                            val device = msg.obj as BluetoothDevice
                            val logs = callback.onFetchingCacheLogCallback(device.hashCode())
                            // Walks the list in slices of DATA_UPLOAD_BUFFER, clamping end to the
                            // size. With 130 entries: 0..60, then 60..120, then end 180 is clamped
                            // to 130 for 120..130, and start reaches 130 and stops.
                            if (logs.isNotEmpty()) {
                                //<editor-fold desc="performs batch processing">
                                var start = 0
                                var end = DATA_UPLOAD_BUFFER
                                while (start < logs.size) {
                                    L.i(TAG, "upload data batch, start = $start, size = ${logs.size}")
                                    if (end > logs.size) {
                                        end = logs.size
                                    }
                                    // subList excludes end, and start = end comes next, so the
                                    // slices never overlap or skip an entry.
                                    val list = logs.subList(start, end).toTypedArray()
                                    val t = JsonUtils.serialize(list)
                                    val array = JSONArray(t)
                                    // The same packed string is both sent and, on failure, stored,
                                    // so the database drain can resend it unchanged.
                                    val jsonObject = Jsonh.pack(array)
                                    val log = jsonObject.toString()
                                    // When collection is off in Config, the batch is neither
                                    // uploaded nor saved here, but the loop still advances past
                                    // it.
                                    if (!Config.isRidingDataCollection()) {
                                        L.w(TAG, "MSG_UPLOAD_RIDING_LOG: isDataCollection is false")
                                    } else if (!uploadRidingLog(log)) {
                                        L.w(TAG, "MSG_UPLOAD_RIDING_LOG: upload is unavailable, save into DB")
                                        // logLength is this batch's entry count, and deviceHash ties
                                        // the row to the device. The row holds the same packed
                                        // string that would have been uploaded.
                                        manager.dao.insert(LocalRidingLog(ridingLog = log, logLength = list.size, deviceHash = device.hashCode()))
                                    }
                                    start = end
                                    end += DATA_UPLOAD_BUFFER
                                }
                                //</editor-fold>
                            } else {
                                L.w(TAG, "it seems user stop the trip")
                                // An empty fetch only lengthens the wait before the next pass,
                                // from 10 s to 30 s.
                                isWait = true
                            }

                            // While collecting, the next pass runs in 10 s, or 30 s after an empty
                            // fetch. After stopCollectingData, passes repeat every 5 s until the
                            // cache reports empty, then one database drain is queued.
                            if (isCollecting) {
                                handler.sendMessageDelayed(Message.obtain(null, MSG_UPLOAD_RIDING_LOG, device), if (isWait) 30000L else 10000L)

                            } else {

                                if (!callback.isCacheEmpty(device.hashCode())) {
                                    L.w(TAG, "MSG_UPLOAD_RIDING_LOG: stop uploading but cache is not empty, accelerate cleaning cache")
                                    handler.sendMessageDelayed(Message.obtain(null, MSG_UPLOAD_RIDING_LOG, device), 5000L)

                                } else {
                                    L.w(TAG, "MSG_UPLOAD_RIDING_LOG: cache empty, go drain DB")
                                    // Removing pending drains first leaves a single drain queued.
                                    handler.removeMessages(MSG_UPLOAD_FROM_DATABASE)
                                    handler.sendMessageDelayed(Message.obtain(null, MSG_UPLOAD_FROM_DATABASE, device), 5000L)
                                }
                            }
                        }
                        MSG_UPDATE_RIDING_STATUS -> {
                            val isDataCollection = Config.isRidingDataCollection()
                            L.d(TAG, " handleMessage:" + msg.what + "(MSG_UPDATE_STATUS),$isDataCollection")
                            val device = msg.obj as BluetoothDevice
                            // The reading is fetched even when collection is off, but it is only
                            // uploaded when both Config and NetworkHelper allow it.
                            val wheelData = callback.onDataCollectionCallback(device.hashCode())
                            if (isDataCollection) {
                                if (NetworkHelper.isUploadAvailable()) {
                                    uploadRidingStatus(wheelData)
                                } else {
                                    L.w(TAG, "MSG_UPDATE_RIDING_STATUS: skip, data ($wheelData) is null or upload not available")
                                }
                            }
                            // The status loop stops on the first pass that sees isUpdating false.
                            // The log loop instead moves on to cleaning the cache.
                            if (isUpdating) {
                                handler.sendMessageDelayed(Message.obtain(null, MSG_UPDATE_RIDING_STATUS, device), 30000L)
                            } else {
                                L.d(TAG, "MSG_UPDATE_STATUS: skip next")
                            }
                        }
                        MSG_UPLOAD_FROM_DATABASE -> {
                            L.d(TAG, " handleMessage:" + msg.what + "(MSG_UPLOAD_FROM_DATABASE)")
                            val logs = manager.dao.getAll()
                            L.w(TAG, "get list from DB, size = ".plus(logs.size))
                            // With the network down this queues a retry in 60 s and skips the
                            // loop below. Rows whose upload fails stay in the database.
                            if (logs.isNotEmpty() && !NetworkHelper.isUploadAvailable()) {
                                L.w(TAG, "MSG_UPLOAD_FROM_DATABASE: network unavailable and DB still not empty, keep trying to upload")
                                sendEmptyMessageDelayed(MSG_UPLOAD_FROM_DATABASE, UPLOAD_DELAY_3.toLong())
                                return
                            }
                            // Collection is read again for each row, so turning it off mid-pass
                            // deletes the remaining rows unsent. Rows whose upload fails are kept
                            // for the next pass.
                            for (log in logs) {
                                val isDataCollection = Config.isRidingDataCollection()
                                L.w(TAG, "upload from DB, log length = ".plus(log.logLength).plus(",$isDataCollection"))
                                if (!isDataCollection) {
                                    L.w(TAG, "upload from DB: skip & delte(isDataCollection is false) log length = ".plus(log.logLength))
                                    manager.dao.delete(log)
                                } else if (uploadRidingLog(log.ridingLog)) {
                                    manager.dao.delete(log)
                                }
                            }
                            // The count is read again after the loop. Any row still left schedules
                            // another pass in 10 s, so draining repeats until the table is empty.
                            if (manager.dao.getDatabaseRowCount() > 0) {
                                L.w(TAG, "DB still not empty, keep trying to upload")
                                sendEmptyMessageDelayed(MSG_UPLOAD_FROM_DATABASE, UPLOAD_DELAY.toLong())
                            } else {
                                L.d(TAG, "MSG_UPLOAD_FROM_DATABASE: DB upload complete")
                            }
                        }
                        MSG_CHECK_DATABASE -> {
                            val count = manager.dao.getDatabaseRowCount()
                            if (count > 0) {
                                L.w(TAG, "DB not empty, start cleaning ...")
                                // Drain messages posted here carry no device; the drain reads only
                                // the database and does not use one.
                                sendEmptyMessageDelayed(MSG_UPLOAD_FROM_DATABASE, UPLOAD_DELAY_2.toLong())

                            } else {
                                L.w(TAG, "DB is empty")
                            }
                        }
                        else -> super.handleMessage(msg)
                    }
                } catch (e: Exception) {
                    L.e(TAG, "handleMessage: $e, ${Utils.getStackTrace(e)}")

                }
            }
        }
    }

    /**
     * Sends synchronously with execute(), which blocks this thread for the whole request. It
     * returns true only on a 2xx response, and false on any other code or an exception.
     */
    private fun uploadRidingLog(inData: String): Boolean {
        L.d(TAG, "uploadRidingLog > inData = $inData")
        return try {
            RetrofitClient.getService().sendRidingLog(RequestBody.create(MediaType.parse("application/json"), inData)).execute().isSuccessful
        } catch (e: Exception) {
            L.e(TAG, " uploadRidingLog:$e,${Utils.getStackTrace(e)}")
            false
        }
    }

    /**
     * Sends battery level, cell temperature and the current time as one flat list: the count, the
     * three names, then their values in the same order. It returns true once the request
     * completes, whatever its status code, and false only when something throws.
     */
    private fun uploadRidingStatus(wheelData: WheelStateInData): Boolean {
        L.d(TAG, "uploadRidingStatus > wheelData = $wheelData")
        return try {
            val d = RidingStatusData(ecuBatteryLevel = wheelData.batteryLevel, ecuBatteryTemp = wheelData.batteryCellTemp, pollingTimeMills = System.currentTimeMillis())
            // first entry is the number of field names that follow
            val param = listOf(3, "ecuBatteryLevel", "ecuBatteryTemp", "pollingTimeMills", d.ecuBatteryLevel, d.ecuBatteryTemp, d.pollingTimeMills)
            val result = RetrofitClient.getService().uploadRidingStatus(param).execute()
            if (result.isSuccessful) {
                L.d(TAG, "uploadRidingStatus onSuccess > ${result.body()}")
            } else {
                L.d(TAG, "uploadRidingStatus onFailure > ${result.code()}")
            }
            true
        } catch (e: Exception) {
            L.e(TAG, " uploadRidingStatus:$e,${Utils.getStackTrace(e)}")
            false
        }
    }

    fun checkDatabase() {
        // Removing first keeps at most one check queued. The check runs as soon as the looper is
        // free.
        handler.removeMessages(MSG_CHECK_DATABASE)
        handler.sendEmptyMessage(MSG_CHECK_DATABASE)
    }

    fun release() {
        // Quit goes through the queue, so messages already due are handled first. Anything delayed
        // past it is dropped.
        handler.sendEmptyMessage(MSG_QUIT)
    }

    fun startCollectingData(device: BluetoothDevice?) {
        // The flag is set before posting so that the first pass re-posts itself. Removing pending
        // uploads keeps a single log loop, whose first pass runs after 10 s.
        isCollecting = true
        handler.removeMessages(MSG_UPLOAD_RIDING_LOG)
        handler.sendMessageDelayed(Message.obtain(null, MSG_UPLOAD_RIDING_LOG, device), 10000L)
    }

    fun startUpdatingStatus(device: BluetoothDevice?) {
        // Same pattern as the log loop, with the first status upload after 30 s.
        isUpdating = true
        handler.removeMessages(MSG_UPDATE_RIDING_STATUS)
        handler.sendMessageDelayed(Message.obtain(null, MSG_UPDATE_RIDING_STATUS, device), 30000L)
    }

    fun stopCollectingData() {
        L.w(TAG, "stop collecting data (wheel being locked)")
        // Only the flag changes. The pending upload still runs, then turns to cleaning the cache
        // and draining the database.
        isCollecting = false
    }

    fun stopUpdatingStatus() {
        isUpdating = false
        // Pending status messages are removed, so no further update runs.
        handler.removeMessages(MSG_UPDATE_RIDING_STATUS)
    }
}
