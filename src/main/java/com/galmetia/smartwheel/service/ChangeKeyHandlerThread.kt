/*
 * Runs a key change with a wheel on its own looper thread. The service asks the wheel for two
 * random numbers, and those randoms go to a web API. The API's reply gives a new key plus an
 * encoded form, which is pushed to the wheel. doGetRandomsStart, doGetRandomsEnd and doSetKeyEnd
 * are entry points called by the service; the network call, timeouts and retries run as messages
 * on ChangeKeyHandler. Each wait for the wheel is guarded by a delayed timeout message that the
 * matching end call removes; a timeout either resets state and asks the service to retry or, past
 * the retry limit, reports failure.
 */
package com.galmetia.smartwheel.service

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message

import com.galmetia.smartwheel.helper.CipherUtil
import com.galmetia.smartwheel.helper.NetworkHelper
import com.galmetia.smartwheel.helper.Utils
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.webapi.RetrofitClient
import com.galmetia.smartwheel.webapi.model.ExchangeKeyInData
import com.galmetia.smartwheel.webapi.model.HttpResponse

import java.lang.ref.WeakReference

import retrofit2.Call
import retrofit2.Response

/**
 * The init block starts the thread and builds the handler that every method uses, and the lateinit
 * handler is never reassigned; once clearData or doRelease has quit the looper, later sends to it
 * are not delivered.
 */
class ChangeKeyHandlerThread(service: SwxService) : HandlerThread("ChKeyThd") {
    private lateinit var handler: ChangeKeyHandler
    /**
     * Held weakly so this thread does not keep the service alive; every use calls get() and skips
     * the work when it returns null.
     */
    private val serviceRef: WeakReference<SwxService?> = WeakReference(service)
    /**
     * Plain key from the last successful exchange, kept until the wheel confirms in doSetKeyEnd;
     * prepareRetry and clearData reset it to null.
     */
    private var newKey: String? = null
    /**
     * Becomes true only after command 1801 is sent without throwing, and false again in
     * doGetRandomsEnd, prepareRetry or clearData.
     */
    var isDoGetRandomsStart: Boolean = false
        private set
    /**
     * Never reset in this class; a retry is taken while it is 0, 1 or 2, so timeouts move it 0 to
     * 1 to 2 to 3 and the fourth timeout reports failure.
     */
    var retryCount = 0
    /**
     * Picks exchangeResetKey instead of exchangeTempKey when APP_GET_KEY_EXT runs.
     */
    private var callExchangeResetKey = false

    /**
     * Carries both random arrays through Message.obj to the looper thread.
     */
    private class RandomNumberPair internal constructor(
        internal val number: ByteArray,
        internal val numberPlus: ByteArray
    )

    private inner class ChangeKeyHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            try {
                L.d(TAG, "ch_key ChangeKeyHandler+" + msg.what)
                when (msg.what) {
                    APP_GET_KEY_EXT -> {
                        val pair = msg.obj as RandomNumberPair
                        val number = pair.number
                        val numberPlus = pair.numberPlus

                        // None of these early returns posts a timeout, so the exchange stops here
                        // with no retry and no failure report from this class.
                        if (Utils.getValidToken() == null) {
                            L.e(
                                TAG,
                                "ch_key  ChangeKeyHandler-APP_GET_KEY_EXT(downloaded) TokenData is null"
                            )
                            return
                        }
                        val currentWheel = Config.currentWheel
                        if (!NetworkHelper.isNetworkAvailable()) {
                            L.e(
                                TAG,
                                "ch_key  ChangeKeyHandler-APP_GET_KEY_EXT(downloaded) not internet available"
                            )
                            return
                        } else if (currentWheel == null) {
                            L.e(TAG, "no wheels available")
                            return
                        }
                        try {
                            val inData = ExchangeKeyInData(
                                currentWheel.wheelGUID,
                                Utils.byteArrayToBase64NoWrap(number),
                                Utils.byteArrayToBase64NoWrap(numberPlus)
                            )

                            val callExchangeTempKey: Call<HttpResponse.ExchangeKeyOutData> =
                                if (!callExchangeResetKey)
                                    RetrofitClient.service.exchangeTempKey(inData) else
                                    RetrofitClient.service.exchangeResetKey(inData)

                            // execute() is synchronous and blocks this looper thread, so any other
                            // message for this handler waits until the response or an exception
                            // arrives.
                            val response: Response<HttpResponse.ExchangeKeyOutData> =
                                callExchangeTempKey.execute()
                            if (response.isSuccessful) {
                                L.d(TAG, "Change key success")

                                // cipherText1 is kept as the new key for doSetKeyEnd, and
                                // cipherText2, a hex string, is decoded and sent to the wheel; a
                                // null body makes !! throw into the catch below, which schedules a
                                // retry.
                                newKey = response.body()!!.cipherText1
                                val encodeKey = response.body()!!.cipherText2
                                doSetKeyBegin(encodeKey)
                                // time out if the wheel does not confirm the new key
                                this.sendEmptyMessageDelayed(APP_SET_NEW_KEY_TIME_UP, 6000L)
                            } else {
                                L.e(
                                    TAG,
                                    "Change key fail, code = " + response.code() + ", retry after 1s"
                                )
                                val code = response.code()
                                // A 400 or 403 clears the current wheel, so the 1-second timeout
                                // below reports failure at once instead of retrying.
                                if (code == 400 || code == 403) {
                                    Config.currentWheel = null
                                }
                                this.sendEmptyMessageDelayed(APP_SET_NEW_KEY_TIME_UP, 1000L)
                            }
                        } catch (ie: Exception) {
                            // Network and parsing errors take the same 1-second timeout path as an
                            // HTTP failure.
                            ie.printStackTrace()
                            this.sendEmptyMessageDelayed(APP_SET_NEW_KEY_TIME_UP, 1000L)
                        }
                    }
                    APP_SET_NEW_KEY_TIME_UP -> {
                        L.d(TAG, "ch_key doSetKeyEnd: SET_NEW_KEY_TIME_UP")
                        val currentWheel = Config.currentWheel
                        if (currentWheel == null) {
                            // A retry would stop at APP_GET_KEY_EXT's "no wheels" return, so the
                            // failure is reported now.
                            serviceRef.get()?.postChangKeyFail()
                            return
                        }
                        val bleName = currentWheel.wheelBLEName
                        // A timeout counts as a failed change, so the stored result for this BLE
                        // name drops to 0 and its stored device key is cleared.
                        Config.setChangeKeyResult(bleName, 0)
                        Config.setChangeKeyDeviceKey(bleName, null)

                        val service = serviceRef.get()

                        // prepareRetry runs before retryChangeKey so the pending timeouts and key
                        // from this attempt are gone before the service starts the next one.
                        if (this@ChangeKeyHandlerThread.retryCount <= 2) {
                            retryCount++
                            prepareRetry()
                            if (service != null) {
                                L.d(
                                    TAG,
                                    "ch_key set key timeout, retry+ " + retryCount
                                )
                                service.retryChangeKey()
                            }
                        } else {
                            if (service != null) {
                                L.d(
                                    TAG,
                                    "ch_key set key timeout, retry too much+ " + retryCount
                                )
                                service.postChangKeyFail()
                            }
                        }
                    }
                    // Fires when the wheel has not answered command 1801 within 6 seconds; it
                    // shares the retry counter and limit with the set-key timeout but leaves the
                    // stored result untouched.
                    APP_CHECK_ECU_SUPPORT_KEY_CHANGE_TIME_UP -> {
                        val service = serviceRef.get()
                        if (this@ChangeKeyHandlerThread.retryCount <= 2) {
                            retryCount++
                            prepareRetry()
                            if (service != null) {
                                L.d(
                                    TAG,
                                    "ch_key random number timeout, retryChangeKey+" + retryCount
                                )
                                service.retryChangeKey()
                            }
                        } else {
                            if (service != null) {
                                L.e(
                                    TAG, "ch_key get random number timeout too much: "
                                            + retryCount
                                )
                                service.postChangKeyFail()
                            }
                        }
                    }
                    MSG_QUIT -> {
                        // HandlerThread.quit ends the looper after this message and drops whatever
                        // is still queued.
                        quit()
                    }
                    else -> {}
                }
            } catch (e: Exception) {
                // Any exception inside a message is logged and swallowed so the looper thread
                // keeps running.
                L.e(
                    TAG,
                    "ch_key ChangeKeyHandler:ex: " + e + ", " + Utils.getStackTrace(
                        e
                    )
                )
            }
        }
    }

    /**
     * Sends the decoded key to the wheel as command 1802; a null encodeKey throws at !! and, like
     * a null service, is only logged, while the 6-second timeout posted by the caller still runs.
     */
    private fun doSetKeyBegin(encodeKey: String?) {
        try {
            val svr = serviceRef.get()
            if (svr == null) {
                L.e(TAG, "ch_key doSetKeyBegin service null")
                return
            }
            svr.doSmartWheelCommand(
                1802,
                null,
                CipherUtil.hexStrToByteArray(encodeKey!!)
            )
        } catch (ex: Exception) {
            L.e(
                TAG,
                "ch_key doSetKeyBegin exception: " + ex + ", " + Utils.getStackTrace(ex)
            )
        }
    }

    /**
     * Called when the wheel answers command 1802; removing the timeout first keeps a late retry
     * from firing. On success the key is stored under the wheel's BLE name and command 1803
     * carries what Utils.extractTempKey returns; a null current wheel or newKey throws and is only
     * logged.
     */
    fun doSetKeyEnd(service: SwxService, success: Boolean) {
        try {
            handler.removeMessages(APP_SET_NEW_KEY_TIME_UP)
            L.d(TAG, "ch_key doSetKeyEnd: success = $success")
            if (success) {
                val currentWheel = Config.currentWheel!!
                val bleName = currentWheel.wheelBLEName
                Config.setChangeKeyResult(bleName, 1)
                Config.setChangeKeyDeviceKey(bleName, newKey)
                service.doSmartWheelCommand(
                    1803,
                    null,
                    Utils.extractTempKey(newKey!!)
                )
            } else {
                L.d(TAG, "ch_key doSetKeyEnd fail")
                val currentWheel = Config.currentWheel!!
                val bleName = currentWheel.wheelBLEName
                Config.setChangeKeyResult(bleName, 0)
                Config.setChangeKeyDeviceKey(bleName, null)
            }
        } catch (e: Exception) {
            L.e(
                TAG,
                "ch_key doSetKeyEnd exception: " + e + ", " + Utils.getStackTrace(e)
            )
        }
    }

    /**
     * Posts the 6-second timeout before sending command 1801, so a quick reply still finds a
     * timeout to remove. Returns true even when the send throws; then the timeout stays queued and
     * the flag stays false.
     */
    fun doGetRandomsStart(service: SwxService): Boolean {
        try {
            L.d(TAG, "doGetRandomStart, retry = $retryCount")
            handler.sendEmptyMessageDelayed(APP_CHECK_ECU_SUPPORT_KEY_CHANGE_TIME_UP, 6000L);
            service.doSmartWheelCommand(
                1801,
                null,
                null
            )
            isDoGetRandomsStart = true
        } catch (e: Exception) {
            L.e(TAG, "ch_key doCheckChangeKey: $e")
        }
        return true
    }

    /**
     * Clears the flag and the random-number timeout, then queues APP_GET_KEY_EXT only when both
     * arrays are non-empty; if either is null or empty nothing is queued and, with the timeout
     * gone, no retry follows. Always returns false.
     */
    fun doGetRandomsEnd(random1: ByteArray?, random2: ByteArray?): Boolean {
        try {
            isDoGetRandomsStart = false
            handler.removeMessages(APP_CHECK_ECU_SUPPORT_KEY_CHANGE_TIME_UP)
            if ((random1 != null && random1.size != 0)
                && (random2 != null && random2.size != 0)
            ) {
                sendToGetKeyExt(RandomNumberPair(random1, random2))
            }
        } catch (e: Exception) {
            L.e(
                TAG,
                "ch_key docheckChangKeyEnd:ex: " + e + ", " + Utils.getStackTrace(
                    e
                )
            )
        }
        return false
    }

    /**
     * Hands the pair to the looper thread, so the blocking network call runs there and not on the
     * caller's thread.
     */
    private fun sendToGetKeyExt(pairNum: RandomNumberPair?) {
        if (pairNum == null) {
            L.e(
                TAG,
                "ch_key sendToGetKeyExt null: " + handler + ", " + pairNum
            )
            return
        }
        val m = handler.obtainMessage(
            APP_GET_KEY_EXT, pairNum
        )
        m.sendToTarget()
    }

    /**
     * Takes effect at the next APP_GET_KEY_EXT, since the endpoint is chosen when that message
     * runs.
     */
    fun callExchageResetKey(isResetKey: Boolean) {
        callExchangeResetKey = isResetKey;
    }

    /**
     * Stops through MSG_QUIT, so the looper quits on its own thread after finishing any message in
     * progress; newKey and the flag are left as they are.
     */
    fun doRelease() {
        try {
            handler.removeMessages(
                APP_GET_KEY_EXT
            )
            handler.removeMessages(
                APP_SET_NEW_KEY_TIME_UP
            )
            handler.removeMessages(
                APP_CHECK_ECU_SUPPORT_KEY_CHANGE_TIME_UP
            )
            handler.sendEmptyMessage(MSG_QUIT)
        } catch (ex: Exception) {
            L.e(
                TAG,
                "ch_key release exception: " + ex + ", " + Utils.getStackTrace(ex)
            )
        }
    }

    /**
     * Unlike doRelease, this empties the queue and quits the looper directly from the caller's
     * thread, and also resets the flag and newKey.
     */
    fun clearData() {
        try {
            isDoGetRandomsStart = false
            newKey = null;
            handler.removeMessages(APP_CHECK_ECU_SUPPORT_KEY_CHANGE_TIME_UP)//make callback not execute
            // Passing null removes every pending message and callback of this handler, including
            // the timeout removed above.
            handler.removeCallbacksAndMessages(null)
            val _looper = handler.looper
            _looper.quit()
        } catch (e: Exception) {
            L.e(
                TAG,
                "ch_key ChangeKeyHandlerThread:ex: " + e + ", " + Utils.getStackTrace(
                    e
                )
            )
        }
    }

    /**
     * Called from both timeout branches on the looper thread before the service is asked to retry;
     * it resets the flag and newKey and empties the queue, but keeps retryCount and the looper
     * running.
     */
    fun prepareRetry() {
        try {
            isDoGetRandomsStart = false
            newKey = null;
            val _handler = this.handler
            _handler.removeMessages(
                APP_GET_KEY_EXT
            )//make callback not execute
            _handler.removeMessages(
                APP_SET_NEW_KEY_TIME_UP
            )//make callback not execute
            _handler.removeMessages(
                APP_CHECK_ECU_SUPPORT_KEY_CHANGE_TIME_UP
            )//make callback not execute
            // Passing null clears every remaining message and callback of this handler, not only
            // the three kinds removed above.
            _handler.removeCallbacksAndMessages(null)
        } catch (e: Exception) {
            L.e(
                TAG,
                "ch_key prepareRetry:ex: " + e + ", " + Utils.getStackTrace(
                    e
                )
            )
        }
    }

    /**
     * Message codes handled by ChangeKeyHandler; they must stay distinct so each removeMessages
     * call drops only the intended kind.
     */
    companion object {
        private const val TAG = "ChangeKeyHandlerThread"

        const val APP_GET_KEY_EXT = 3001
        const val APP_SET_NEW_KEY_TIME_UP = 3002
        const val APP_CHECK_ECU_SUPPORT_KEY_CHANGE_TIME_UP = 3003

        const val MSG_QUIT = 3004
    }

    /**
     * start() must come before getLooper(), which waits for the started thread to prepare its
     * looper and returns null if the thread is not alive.
     */
    init {
        start();
        handler = ChangeKeyHandler(getLooper())
    }
}
