/*
 * Runs a phone-driven firmware update for a wheel on its own looper thread, moving each step
 * through messages to an inner handler. doGetRandomsStart sends command 1801, and doGetRandomsEnd
 * takes two random arrays and a version and posts APP_GET_FOTA_BIN. That step downloads an
 * encrypted binary and key from the web API and sends the length and key with command 16001.
 * doFotaDlValidateRes then posts UPLOAD_FOTA_BIN, which streams the binary in 64-byte blocks with
 * command 16002 and polls the AckRes that doFotaDlRes fills from replies. releaseAll sets a
 * volatile stop flag that ends the upload loop and both waits, then quits the looper.
 */
package com.galmetia.smartwheel.service

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message

import com.galmetia.smartwheel.helper.Utils
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.webapi.RetrofitClient
import com.galmetia.smartwheel.webapi.model.FotaDownloadInData
import com.galmetia.smartwheel.webapi.model.HttpResponse

import galmetia.com.smartwheelsdk.EeyoLog

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The thread starts itself in init, so constructing an instance is enough to make the handler
 * usable; every command is sent through serviceRef.
 */
class FotaHandlerThread(val service: SwxService, private val callback: FotaCallback) : HandlerThread(TAG) {
    private val serviceRef = WeakReference(service)
    private val handler: FotaHandler

    /**
     * True from the moment command 1801 is sent until doGetRandomsEnd runs, whatever its result.
     */
    var isDoGetRandomsStart = false
        private set
    /**
     * Holds the latest reply to the upload. doFotaDlRes writes it, and the two wait methods read
     * and clear it. Only one reply is held, so a new one overwrites any reply not yet consumed.
     */
    private val ackRes = AckRes()

    /**
     * Set by APP_GET_FOTA_BIN from the download and read by UPLOAD_FOTA_BIN; null until a download
     * succeeds.
     */
    private var binData: ByteArray? = null
    private var keyData: ByteArray? = null

    /**
     * Volatile because releaseAll sets it from the caller's thread while the handler thread polls
     * it. It is only ever set to true, so a stopped instance cannot upload again.
     */
    @Volatile
    private var stopPhoneFota = false
    private var validationSent = false

    /**
     * onPhoneFotaState gets one of the STATE_ constants. For STATE_UPLOAD_BIN_PROGRESS, data2 is
     * the block index and data3 is the block count. A completion reply also sends STATE_UPLOAD_BIN
     * with data1 = 0x01.
     */
    interface FotaCallback {
        fun onPhoneFotaState(state: Int, data1: Int, data2: Int, data3: Int)
        fun onPhoneFotaFail(state: Int)
    }

    /**
     * Handles messages one at a time on the thread's looper, so a blocking download or upload wait
     * holds back every later message, including MSG_QUIT.
     */
    private inner class FotaHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            // Any exception not caught deeper, such as a null current wheel, a null firmware
            // version or a network error from execute, ends up here and is reported as
            // STATE_FOTA_FAIL.
            try {
                EeyoLog.d("FotaHandlerThread", "FotaHandler+" + msg.what)
                when (msg.what) {
                    MSG_QUIT -> {
                        EeyoLog.d("FotaHandlerThread", "fota FotaHandler:MSG_QUIT")
                        // Stops the looper; the thread ends once this message returns.
                        this@FotaHandlerThread.quit()
                    }
                    UPLOAD_FOTA_BIN -> {
                        var iState = 0
                        var idx = 0
                        try {
                            // Sent before any check, so a listener sees STATE_UPLOAD_BIN even when
                            // the upload fails right away.
                            callback.onPhoneFotaState(STATE_UPLOAD_BIN, 0, 0, 0)
                            if (null == binData) {
                                EeyoLog.e("[Fota] UPLOAD_FOTA_BIN:skip (mBinData is null)$callback")
                                callback.onPhoneFotaFail(STATE_UPLOAD_BIN)
                            } else {
                                val iLen = binData!!.size
                                // The block count rounds up. For 200 bytes, iCount is 3 and iRes
                                // is 8, so iCount becomes 4; the last block holds 8 bytes followed
                                // by 56 zeros.
                                var iCount = iLen / 64
                                val iRes = iLen % 64
                                var iTmp = 0
                                var iStart: Int
                                val data64 = ByteArray(64)
                                if (iRes > 0) iCount += 1
                                EeyoLog.d("FotaHandlerThread", "[Fota] FotaPhoneHandlerThread:UPLOAD_FOTA_BIN:$iLen,$iCount,$iRes")
                                // Both are zero only for an empty binary.
                                if (iCount == 0 && iRes == 0) {
                                    EeyoLog.e("[Fota] UPLOAD_FOTA_BIN: count & res are 0 $callback")
                                    callback.onPhoneFotaFail(STATE_UPLOAD_BIN)
                                } else {
                                    idx = 0
                                    // idx runs one past the last block, so the pass with idx equal
                                    // to iCount sends nothing and only waits for completion. Both
                                    // waits can move idx back so that earlier blocks are sent
                                    // again.
                                    while (idx <= iCount) {
                                        if (idx != 0) {
                                            if (idx == iCount) {
                                                // A returned index equal to idx means done; any
                                                // other non-negative index restarts sending from
                                                // that block.
                                                iTmp = waitCompleteOrFailSignal(idx)
                                                if (iTmp < 0) {
                                                    EeyoLog.e("[Fota] waitContinueIdxOrFailSignal fail:$iTmp")
                                                    idx = iTmp
                                                    break
                                                } else if (iTmp == idx) {
                                                    callback.onPhoneFotaState(STATE_FOTA_UPLOAD_COMPLETE, 0, 0, 0)
                                                    // 6 equals STATE_FOTA_UPLOAD_COMPLETE, which the
                                                    // check after the loop relies on.
                                                    iState = 6
                                                    EeyoLog.d("FotaHandlerThread", "[Fota]UPLOAD_FOTA_BIN- OK$idx")
                                                    break
                                                } else {
                                                    idx = iTmp
                                                }
                                            } else if (idx % 64 == 0) {
                                                iTmp = waitContinueIdxOrFailSignal(idx)
                                                if (iTmp < 0) {
                                                    EeyoLog.e("[Fota] waitContinueIdxOrFailSignal fail:$iTmp")
                                                    idx = iTmp
                                                    break
                                                }
                                                idx = iTmp
                                            }
                                        }
                                        // Checked once per block, so releaseAll stops the stream
                                        // between blocks.
                                        if (stopPhoneFota) {
                                            EeyoLog.e("[Fota] UPLOAD_FOTA_BIN:StopPhoneFota break")
                                            break
                                        }
                                        // The zeros matter only for a short final block, whose
                                        // tail would otherwise keep bytes from the previous block.
                                        for (i in 0..63) {
                                            data64[i] = 0x00
                                        }
                                        iStart = idx * 64
                                        // Only the last block can be partial; when iRes is 0 it is
                                        // a full 64 bytes.
                                        if (idx == iCount - 1) {
                                            if (0 == iRes)
                                                System.arraycopy(binData!!, iStart, data64, 0, 64)
                                            else
                                                System.arraycopy(binData!!, iStart, data64, 0, iRes)
                                        } else {
                                            System.arraycopy(binData!!, iStart, data64, 0, 64)
                                        }
                                        uploadBin(idx, data64)
                                        // idx is zero-based, so progress for the last block reads
                                        // iCount - 1 of iCount.
                                        callback.onPhoneFotaState(STATE_UPLOAD_BIN_PROGRESS, 0, idx, iCount)
                                        idx++
                                    }
                                    // A wait that returned -1 without stop set reaches neither
                                    // branch. On a bad reply value, the wait itself has already
                                    // called onPhoneFotaFail(0x04).
                                    if (iState == STATE_FOTA_UPLOAD_COMPLETE) {
                                        EeyoLog.d("FotaHandlerThread", "[Fota] UPLOAD_FOTA_BIN-(STATE_FOTA_UPLOAD_COMPLETE)")
                                    } else if (stopPhoneFota) {
                                        EeyoLog.e("[Fota] UPLOAD_FOTA_BIN:StopPhoneFota return: index=" + idx + "(StopPhoneFota is true)" + "," + iCount + iState + "," + callback)
                                        // A stop during a wait leaves idx at -1, which still
                                        // passes this check, so the cancel frame is sent.
                                        if (idx <= iCount) {
                                            cancelFota()
                                        }
                                        callback.onPhoneFotaFail(STATE_UPLOAD_BIN)
                                    }
                                }
                            }
                        } catch (er: Exception) {
                            // Errors inside the upload, such as a cleared service reference in
                            // uploadBin, are reported here and do not reach the outer catch.
                            callback.onPhoneFotaFail(STATE_FOTA_FAIL)
                            EeyoLog.e("[Fota] FotaPhoneHandlerThread:" + er + "," + Utils.getStackTrace(er))
                        }
                    }
                    APP_GET_FOTA_BIN -> {
                        // A null current wheel throws here and is reported as STATE_FOTA_FAIL by
                        // the outer catch, not as STATE_DATA_CHECK_FAIL.
                        val currentWheel = Config.getCurrentWheel()!!
                        val wheelGUID = currentWheel.wheelGUID
                        if (null == wheelGUID) {
                            L.e("FotaHandlerThread", "fota  APP_GET_FOTA_BIN:skip,(TokenData is null) $callback")
                            callback.onPhoneFotaFail(STATE_DATA_CHECK_FAIL)
                            // Returns from handleMessage, so no download is attempted.
                            return
                        }
                        val tk = Utils.getValidToken()
                        if (null == tk) {
                            L.e("FotaHandlerThread", "fota APP_GET_FOTA_BIN:skip,(TokenData is null) $callback")
                            callback.onPhoneFotaFail(STATE_DATA_CHECK_FAIL)
                            return
                        }
                        // Posted only by sendToGetFotaBin, which always sets a RandomNumberPair.
                        val rands = msg.obj as RandomNumberPair
                        val number = rands.number
                        val numberPlus = rands.numberPlus
                        var fwVer = rands.fwVer
                        // When the config flag is set, a fixed low version replaces the version
                        // passed to doGetRandomsEnd.
                        if (Config.getAlwaysFotaUpdate()) {
                            fwVer = "0.0.1"
                        }
                        val fdi = FotaDownloadInData.make(wheelGUID, fwVer!!, number, numberPlus)
                        val call = RetrofitClient.getService().downloadFotaPackage(fdi)
                        // Synchronous call on the handler thread. It blocks later messages until
                        // the server answers, and an IO error goes to the outer catch.
                        val r = call.execute()
                        if (r.body() == null) {
                            EeyoLog.e("[Fota] APP_GET_FOTA_BIN:fail (res.result() is null)$callback")
                            callback.onPhoneFotaFail(STATE_DOWNLOAD_BIN)
                            return
                        } else {
                            // cipherText1 becomes the binary streamed later. cipherText2 becomes
                            // the key sent for validation, which is not kept in a field.
                            binData = Utils.base64ToByteArray(r.body()!!.cipherText1)
                            val key = Utils.base64ToByteArray(r.body()!!.cipherText2)
                            // The upload does not start here; it is posted only when
                            // doFotaDlValidateRes is called with a result other than 1.
                            doFotaDLValidate(key!!, binData)
                        }
                    }
                    APP_FOTA_UPLOAD_COMPLETE -> {
                        EeyoLog.d("FotaHandlerThread", "fota FotaHandler:APP_FOTA_UPLOAD_COMPLETE")
                    }
                }
            } catch (ee: Exception) {
                EeyoLog.e("fota FotaHandler: " + ee + ", " + Utils.getStackTrace(ee))
                callback.onPhoneFotaFail(STATE_FOTA_FAIL)
            }
        }
    }

    /**
     * Polls ackRes every 50 ms after the final block, with no timeout. Value 3 returns ackRes.idx
     * to resend from, and the caller treats it as completion if it equals nowIdx. Value 4 is
     * cleared and waiting goes on. Value 5 reports STATE_UPLOAD_BIN with data1 0x01 and returns
     * nowIdx. Any other value reports 0x04 and returns -1, as do a stop and an exception.
     */
    private fun waitCompleteOrFailSignal(nowIdx: Int): Int {
        var loop = 0
        try {
            val rvlStart = System.currentTimeMillis()
            while (!stopPhoneFota) {
                if (ackRes.ack) {
                    if (ackRes.value == 3) {
                        EeyoLog.d("FotaHandlerThread", "[Fota] FotaPhoneHandlerThread:BCi: retry idx = " + ackRes.idx + ", response_time = " + (System.currentTimeMillis() - rvlStart))
                        // Every branch clears ack so the same reply is not handled twice.
                        ackRes.ack = false
                        return ackRes.idx
                    } else if (ackRes.value == 4) {
                        EeyoLog.d("FotaHandlerThread", "[Fota] waitCompleteOrFailSignal: (val,idx) = " + ackRes.value + ", " + ackRes.idx + "(skip, there is no next 4K to be sent), " + callback + ", response_time = " + (System.currentTimeMillis() - rvlStart))
                        ackRes.ack = false
                    } else if (ackRes.value == 5) {
                        EeyoLog.d("FotaHandlerThread", "[Fota] state: " + ackRes.value + "(done), " + callback + ", response_time = " + (System.currentTimeMillis() - rvlStart))
                        callback.onPhoneFotaState(STATE_UPLOAD_BIN, 0x01, 0, 0)
                        ackRes.ack = false
                        return nowIdx
                    } else {
                        EeyoLog.e("[Fota] FotaPhoneHandlerThread:0xBC state err2: " + ackRes.value + ", response_time = " + (System.currentTimeMillis() - rvlStart))
                        callback.onPhoneFotaFail(0x04)
                        ackRes.ack = false
                        return -1
                    }
                }
                // Logs once per 20 polls, about once a second.
                if (++loop % 20 == 0) {
                    EeyoLog.d("FotaHandlerThread", "[Fota] UPLOAD_FOTA_BIN_sleep2:$loop")
                }
                Thread.sleep(50)
            }
            L.e("FotaHandlerThread", "StopPhoneFota break 2")
        } catch (e: Exception) {
            L.e("FotaHandlerThread", "waitCompleteOrFailSignal: $e, " + Utils.getStackTrace(e))
        }
        return -1
    }

    /**
     * Same polling as waitCompleteOrFailSignal, used at each 64-block boundary. Value 3 returns
     * ackRes.idx, and value 4 returns ackRes.idx + 1, so an ack of 63 gives 64. Any other value
     * reports 0x04 and returns -1. Unlike in the completion wait, value 4 ends the wait here.
     */
    private fun waitContinueIdxOrFailSignal(nowIdx: Int): Int {
        var loop = 0
        try {
            val rvlStart = System.currentTimeMillis()
            while (!stopPhoneFota) {
                if (ackRes.ack) {
                    return if (ackRes.value == 3) {
                        EeyoLog.d("FotaHandlerThread", "[Fota] FotaPhoneHandlerThread:BCi: next ack_idx = " + ackRes.idx + ", response_time = " + (System.currentTimeMillis() - rvlStart))
                        ackRes.ack = false
                        ackRes.idx
                    } else if (ackRes.value == 4) {
                        EeyoLog.d("FotaHandlerThread", "[Fota] FotaPhoneHandlerThread:BCi: continue next " + nowIdx + ", ack_idx = " + ackRes.idx + ", response_time = " + (System.currentTimeMillis() - rvlStart))
                        ackRes.ack = false
                        ackRes.idx + 1
                    } else {
                        callback.onPhoneFotaFail(0x04)
                        ackRes.ack = false
                        EeyoLog.e("FotaPhoneHandlerThread:0xBC state err: " + ackRes.value + ", response_time = " + (System.currentTimeMillis() - rvlStart))
                        -1
                    }
                }
                if (++loop % 20 == 0) {
                    EeyoLog.d("FotaHandlerThread", "[Fota] FotaPhoneHandlerThread:UPLOAD_FOTA_BIN_sleep1: $loop")
                }
                Thread.sleep(50)
            }
            L.e("FotaHandlerThread", "UPLOAD_FOTA_BIN:StopPhoneFota stop wait")
        } catch (e: Exception) {
            EeyoLog.e("waitContinueIdxOrFailSignal:$e")
            EeyoLog.e("waitContinueIdxOrFailSignal:" + Utils.getStackTrace(e))
        }
        return -1
    }

    /**
     * The frame is 68 bytes: the block index as 4 little-endian bytes, then the 64 data bytes.
     * Block 258 starts 02 01 00 00.
     */
    private fun uploadBin(idx: Int, data64: ByteArray) {
        val postData = ByteArray(68)
        val iIdx = toLittleEndArray(idx)
        System.arraycopy(iIdx, 0, postData, 0, 4)
        System.arraycopy(data64, 0, postData, 4, 64)
        // A cleared weak reference throws here; inside the upload loop that lands in its catch and
        // reports STATE_FOTA_FAIL.
        serviceRef.get()!!.doSmartWheelCommand(16002, null, postData)
    }

    /**
     * Uses the same command as uploadBin but sends an 8-byte zero frame instead of a 68-byte
     * block. It is called only when the upload loop ends with stopPhoneFota set.
     */
    private fun cancelFota() {
        EeyoLog.w("[Fota] cancelFota!!")
        val postData = ByteArray(8)
        postData[0] = 0x00
        postData[1] = 0x00
        postData[2] = 0x00
        postData[3] = 0x00
        postData[4] = 0x00
        postData[5] = 0x00
        postData[6] = 0x00
        postData[7] = 0x00
        serviceRef.get()!!.doSmartWheelCommand(16002, null, postData)
    }

    /**
     * Sends 36 bytes: the binary length as 4 little-endian bytes, then the first 32 bytes of key.
     * A key shorter than 32 bytes throws, and the handler's outer catch logs it and reports failure.
     */
    private fun doFotaDLValidate(key: ByteArray, bin: ByteArray?) {
        val postData = ByteArray(36)
        System.arraycopy(toLittleEndArray(bin!!.size), 0, postData, 0, 4)
        System.arraycopy(key, 0, postData, 4, 32)
        serviceRef.get()!!.doSmartWheelCommand(16001, null, postData)
    }


    /**
     * res 1 returns false and posts nothing; any other value posts UPLOAD_FOTA_BIN and returns
     * true. data is not read.
     */
    fun doFotaDlValidateRes(res: Int, data: ByteArray?): Boolean {
        if (res == 1) {
            return false
        }
        try {
            val msg = Message()
            msg.what = UPLOAD_FOTA_BIN
            handler.sendMessage(msg)
            return true
        } catch (er: Exception) {
            EeyoLog.e("[Fota] doFotaDl:" + er + "," + Utils.getStackTrace(er))
        }
        return false
    }

    /**
     * Needs at least 5 bytes; 40 00 00 00 04 stores idx 64 and value 4. idx and value are written
     * before ack, so a waiter that sees ack true reads the new pair.
     */
    fun doFotaDlRes(res: Int, packet: ByteArray?) {
        try {
            // Shorter packets are dropped without touching ackRes, so a waiter keeps polling.
            if (packet == null || packet.size <= 4) {
                EeyoLog.e("doFotaDlRes:skip (packet size less than 4)" + Utils.bytesToHex(packet))
            } else {
                // Little-endian block index in bytes 0..3, status value in byte 4
                val i = (packet[0].toInt() and 0xff) + 256 * (packet[1].toInt() and 0xff) + 65536 * (packet[2].toInt() and 0xff) + 16777216 * (packet[3].toInt() and 0xff)
                val v = packet[4].toInt() and 0xff
                EeyoLog.d("FotaHandlerThread", "[Fota] doFotaDlRes:(pre_idx=" + ackRes.idx + ", pre_val=" + ackRes.value + ", pre_ack=" + ackRes.ack + "),(new_idx=" + i + ", new_val=" + v + ")")
                ackRes.idx = i
                ackRes.value = v
                ackRes.ack = true
            }
        } catch (er: Exception) {
            EeyoLog.e("[Fota] doFotaDlRes:" + er + "," + Utils.getStackTrace(er))
        }
    }


    /**
     * Clears isDoGetRandomsStart first, even when the arrays are rejected. Both arrays must be
     * non-null and non-empty for APP_GET_FOTA_BIN to be posted. fwVer may be null here, but then
     * the download step throws unless the always-update flag replaces it.
     */
    fun doGetRandomsEnd(data128_1: ByteArray?, data128_2: ByteArray?, fwVer: String?): Boolean {
        try {
            isDoGetRandomsStart = false
            if (data128_1 != null && data128_1.size != 0 && data128_2 != null && data128_2.size != 0) {
                sendToGetFotaBin(RandomNumberPair(data128_1, data128_2, fwVer))
                return true
            } else {
                return false
            }
        } catch (er: Exception) {
            EeyoLog.e("fota doGetRandomsEnd:" + er + "," + EeyoLog.getStackTrace(er))
        }
        return false
    }

    /**
     * Carries the randoms and version from doGetRandomsEnd to the handler thread through msg.obj.
     */
    private class RandomNumberPair internal constructor(internal val number: ByteArray, internal val numberPlus: ByteArray, val fwVer: String?)

    /**
     * Reads a fixed file on external storage into memory, returning null if reading fails.
     */
    private fun getLocalBindFile(): ByteArray? {
        try {
            val binPath = "/sdcard/SWA_V0.03.51_MCU_34_Brant_FOTA.bin"
            val localBindFile = File(binPath)
            return readFile(localBindFile)
        } catch (er: Exception) {
            EeyoLog.e("fota getLocalBindFile:" + er + "," + Utils.getStackTrace(er))
            return null
        }

    }

    private fun sendToGetFotaBin(numbers: RandomNumberPair?) {
        if (null == numbers) {
            L.e("FotaHandlerThread", "ch_key sendToGetKeyExt null: $handler, $numbers")
            return
        }
        val msg = Message()
        msg.what = APP_GET_FOTA_BIN
        msg.obj = numbers
        this.handler.sendMessage(msg)
    }

    /**
     * The flag is set only if sending command 1801 does not throw; doGetRandomsEnd is what clears
     * it.
     */
    fun doGetRandomsStart(serv: SwxService): Boolean {
        try {
            serv.doSmartWheelCommand(1801, null, null)
            isDoGetRandomsStart = true
            return true
        } catch (er: Exception) {
            EeyoLog.e("fota doGetRandomsStart:" + er + "," + EeyoLog.getStackTrace(er))
        }
        return false
    }

    /**
     * The flag is set first so that a running upload loop or wait can exit and the handler can
     * reach MSG_QUIT. The zero delay only queues the message behind any message already running.
     */
    fun releaseAll() {
        try {
            EeyoLog.d("FotaHandlerThread", "fota releaseAll() $stopPhoneFota")
            stopPhoneFota = true
            handler.sendEmptyMessageDelayed(MSG_QUIT, 0)
        } catch (er: Exception) {
            EeyoLog.e("fota releaseAll:" + er + "," + EeyoLog.getStackTrace(er))
        }
    }

    /**
     * Volatile because doFotaDlRes writes these fields from another thread while the handler
     * thread polls them.
     */
    private class AckRes {
        @Volatile
        var ack: Boolean = false
        @Volatile
        var idx: Int = 0
        @Volatile
        var value: Int = 0
    }

    /**
     * The STATE_ values go to FotaCallback; the 0x00fa values are message codes for FotaHandler.
     */
    companion object {
        const val STATE_GET_RANDOM_KEY = 1
        const val STATE_DOWNLOAD_BIN = 2
        const val STATE_KEY_VALIDATE = 3
        const val STATE_UPLOAD_BIN = 4
        const val STATE_UPLOAD_BIN_PROGRESS = 5
        const val STATE_FOTA_UPLOAD_COMPLETE = 6
        const val STATE_FOTA_FAIL = 7
        const val STATE_DATA_CHECK_FAIL = 8

        const val MSG_QUIT = 0x00fa1
        const val UPLOAD_FOTA_BIN = 0x00fa2
        const val APP_GET_FOTA_BIN = 0x00fa3
        /**
         * Handled only by logging.
         */
        const val APP_FOTA_UPLOAD_COMPLETE = 0x00fa4

        private const val TAG = "FotaHandlerThread"

        /**
         * Reads in 1024-byte chunks until read returns -1 (or 0) and returns the collected bytes,
         * or null on any exception.
         */
        private fun readFile(source: File): ByteArray? {
            var `is`: InputStream? = null
            var bos: ByteArrayOutputStream? = null
            try {

                `is` = FileInputStream(source)
                bos = ByteArrayOutputStream()
                val buf = ByteArray(1024)
                var len = `is`.read(buf)
                while (len > 0) {
                    bos.write(buf, 0, len)
                    len = `is`.read(buf)
                }
                return bos.toByteArray()
            } catch (e: Exception) {
                L.e("FotaHandlerThread", "[ErrorsMapping][copyFileUsingStream]" + e + "," + Utils.getStackTrace(e))
            } finally {
                try {
                    `is`!!.close()
                    bos!!.close()
                } catch (ex: Exception) {
                    L.e("FotaHandlerThread", "[ErrorsMapping][copyFileUsingStream2]" + ex + "," + Utils.getStackTrace(ex))
                }

            }
            return null
        }


        /**
         * Returns 4 bytes, low byte first: 200 becomes C8 00 00 00. flip does not change the
         * backing array that is returned.
         */
        private fun toLittleEndArray(intNumber: Int): ByteArray {
            val bufferArray = ByteBuffer.allocate(4)
            bufferArray.order(ByteOrder.LITTLE_ENDIAN)
            bufferArray.putInt(intNumber)
            bufferArray.flip()
            return bufferArray.array()
        }
    }

    /**
     * start must run before looper is read, because a HandlerThread has no looper until it runs.
     * The handler is then bound to this thread's looper. Every field initializer above has already
     * run by this point.
     */
    init {
        start()
        handler = FotaHandler(looper)
    }


}
