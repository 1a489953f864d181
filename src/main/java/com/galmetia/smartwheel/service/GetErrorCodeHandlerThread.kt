/*
 * Walks the wheel's error-code log one index at a time and collects each reply into a sparse
 * array. startQuery sends the first query through the service and advances currentIndex. Each
 * reply passed to parseErrorCode is stored, unless its type byte is 0xFF, and then triggers the
 * next query until currentIndex passes 999, when MSG_FINISH is posted. Every query also posts a
 * progress message and restarts a 30-second timeout, so the callback runs on this thread's looper
 * with onLogging per step, onTimeout when a reply is late, and onFinish at the end.
 */
package com.galmetia.smartwheel.service

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.util.SparseArray
import com.galmetia.smartwheel.helper.Utils
import galmetia.com.smartwheelsdk.EeyoLog
import java.lang.ref.WeakReference

class GetErrorCodeHandlerThread(service: SwxService, private var callback: IGetErrorCodeCallBack?) :
    HandlerThread("GetErrorCodeHandlerThread") {
    /**
     * Held weakly; if the service is gone, get()!! throws inside queryErrorCode and the catch only
     * logs it, after the progress and timeout messages were already posted.
     */
    private val serviceRef: WeakReference<SwxService>
    private val handler: GetCodeHandler
    /**
     * Starts at 800 and is advanced right after each query, so while a reply is parsed it is one
     * past the index that was queried.
     */
    private var currentIndex = 800
    /**
     * Keys stay sorted, so errorList comes out in key order; a repeated key overwrites the earlier
     * record.
     */
    private val arrData = SparseArray<WheelErrorCode>()

    init {
        EeyoLog.d(" GetErrorCodeHandlerThread()")
        this.serviceRef = WeakReference(service)
        // The thread must be started before getLooper, which waits for the looper to exist.
        this.start()
        handler = GetCodeHandler(this.getLooper())
    }

    private fun queryErrorCode(index: Int) {
        try {
            handler.sendEmptyMessage(MSG_LOG_ING)
            // Removing first keeps a single pending timeout, so each query gets a fresh 30
            // seconds.
            handler.removeMessages(MSG_TIMEOUT)
            handler.sendEmptyMessageDelayed(MSG_TIMEOUT, 30 * 1000L)
            serviceRef.get()!!.queryErrorCode(index)
        } catch (e: Exception) {
            EeyoLog.e("GetErrorCode queryErrorCode: $e, ${Utils.getStackTrace(e)}")
        }
    }

    /**
     * Builds a new list on each read; skipped 0xFF slots are absent.
     */
    val errorList: ArrayList<WheelErrorCode>
        get() {
            val data = ArrayList<WheelErrorCode>()
            for (i in 0 until arrData.size()) {
                data.add(arrData.valueAt(i))
            }
            return data
        }

    /**
     * Needs at least 12 bytes; a shorter array throws, the catch logs it, and no next query is
     * sent, so the sequence stops.
     */
    fun parseErrorCode( data: ByteArray) {
        try {
            // bytes 0-3 and 4-7 are little-endian 32-bit values
            val sequenceNumber = (data[0].toInt() and 0xff)+(data[1].toInt() and 0xff)*256+(data[2].toInt() and 0xff)*65536+(data[3].toInt() and 0xff)*16777216
            // Example: bytes 01 02 00 00 give 1 + 2*256 = 513; a top byte of 0x80 or more
            // overflows Int and gives a negative value.
            val ulRTC = (data[4].toInt() and 0xff)+(data[5].toInt() and 0xff)*256+(data[6].toInt() and 0xff)*65536+(data[7].toInt() and 0xff)*16777216
            val ucErrorType = data[8]
            val ucErrorCode = data[9]
            val ucErrorCount = data[10]
            val header = data[11]
            if (ucErrorType == 0xFF.toByte()) {
                EeyoLog.d(TAG, "parseErrorCode: skip, "+sequenceNumber+", "+ulRTC+", type=" + ucErrorType.toInt()+", code="+ ucErrorCode.toInt()+", count="+ucErrorCount.toInt()+", null="+header.toInt())
            }else{
                val wheelErrorCode = WheelErrorCode()
                wheelErrorCode.sequenceNumber = sequenceNumber
                wheelErrorCode.ulRTC = ulRTC
                // Masking turns signed bytes into 0..255, e.g. 0xF0 becomes 240 instead of -16.
                wheelErrorCode.ucErrorType = ucErrorType.toInt() and 0xff
                wheelErrorCode.ucErrorCode = ucErrorCode.toInt() and 0xff
                wheelErrorCode.ucErrorCount = ucErrorCount.toInt() and 0xff
                EeyoLog.d(TAG, "parseErrorCode: $wheelErrorCode")
                // Query 800 leaves currentIndex at 801, so that reply is stored under key 801.
                arrData.put(currentIndex, wheelErrorCode)
            }

            // After index 999 is queried, currentIndex is 1000, so that reply ends the run and
            // cancels the timeout.
            if (currentIndex > 999) {
                handler.removeMessages(MSG_TIMEOUT)
                handler.sendEmptyMessage(MSG_FINISH)
            } else {
                queryErrorCode(currentIndex)
                ++currentIndex
            }
        } catch (e: Exception) {
            EeyoLog.e("GetErrorCode parseErrorCode: $e,${Utils.getStackTrace(e)}")
        }
    }

    fun releaseAll() {
        try {
            // Cleared first so messages still handled before the quit reach no callback.
            this.callback = null
            handler.sendEmptyMessage(MSG_QUIT)
        } catch (e: Exception) {
            EeyoLog.e("GetErrorCode releaseAll: $e, ${Utils.getStackTrace(e)}")
        }
    }

    fun startQuery() {
        // Previous entries in arrData are not cleared.
        this.currentIndex = 800
        queryErrorCode(this.currentIndex)
        ++currentIndex
    }

    fun startQuery(startIndex: Int ) {
        this.currentIndex = startIndex
        queryErrorCode(this.currentIndex)
        ++currentIndex
    }

    interface IGetErrorCodeCallBack {
        fun onTimeout()
        fun onLogging(currentIndex: Int)
        fun onFinish()
    }

    private inner class GetCodeHandler(looper: Looper) :
        Handler(looper) {
        override fun handleMessage(msg: Message) {
            try {
                when (msg.what) {
                    MSG_TIMEOUT -> {
                        EeyoLog.d("GetCodeHandler+  msg=" + msg.what + "(MSG_TIMEOUT) " + callback)
                        callback?.onTimeout()
                    }

                    MSG_FINISH -> {
                        EeyoLog.d("GetCodeHandler+  msg=" + msg.what + "(MSG_FINISH) " + callback)
                        callback?.onFinish()
                    }

                    MSG_QUIT -> {
                        EeyoLog.d("GetCodeHandler+  msg=" + msg.what + "(MSG_QUIT) ")
                        quit()
                    }

                    MSG_LOG_ING -> {
                        EeyoLog.d("GetCodeHandler+  msg=" + msg.what + "(MSG_LOG_ING) " + callback)
                        // Reports currentIndex as read when this message runs on the handler
                        // thread.
                        callback?.onLogging(currentIndex)
                    }

                    else -> EeyoLog.d("GetCodeHandler+  msg=" + msg.what + "(unknown)")
                }
            } catch (e: Exception) {
                EeyoLog.e("GetErrorCode handleMessage: $e, ${Utils.getStackTrace(e)}")
            }
        }
    }

    companion object {
        private const val TAG = "GetErrorCode"
        private const val MSG_TIMEOUT = 1000
        private const val MSG_FINISH = 1001
        private const val MSG_QUIT = 1002
        private const val MSG_LOG_ING = 1003
    }
}
