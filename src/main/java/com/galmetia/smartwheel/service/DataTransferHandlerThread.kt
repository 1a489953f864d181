/*
 * Uploads a byte array to a device in 64-byte packets on its own handler thread, sending every
 * packet through the service's command 1901. doStartTransfer posts START_DATA, which announces the
 * length, and parseTransferRes, fed the device's replies from another thread, records each ACK,
 * abort or error in the shared AckRes. The first ACK after the start packet posts UPLOAD_DATA.
 * UPLOAD_DATA blocks the looper while it sends batches of 64 packets, waiting after each batch for
 * an 8-byte map of packets to resend. The Callback hears progress, success or failure, and
 * releaseAll sets the stop flag and quits the thread.
 */
package com.galmetia.smartwheel.service

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import com.galmetia.smartwheel.helper.ArrayUtil
import com.galmetia.smartwheel.helper.Utils
import com.galmetia.smartwheel.log.L
import galmetia.com.smartwheelsdk.EeyoLog
import java.lang.ref.WeakReference
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The thread starts itself during construction. Within this class, command is used only in the
 * thread name, and mBinData is the payload whose size is announced and whose bytes are cut into
 * packets.
 */
class DataTransferHandlerThread(service: SwxService, val command: Int, private val mBinData: ByteArray?, private val mCallback: Callback?) : HandlerThread(TAG + command) {
    /**
     * Each send dereferences this with !!, so a collected service throws; the try blocks around
     * the sends catch that and log it or report a failure.
     */
    private val serviceRef: WeakReference<SwxService> = WeakReference(service)
    /**
     * Both type bytes go into every outgoing packet, and parseTransferRes ignores replies whose
     * bytes 1 and 2 differ from them.
     */
    private var mainType = 0.toByte()
    private var subType = 0.toByte()
    /**
     * Set by releaseAll and read inside the upload and wait loops on the handler thread; volatile
     * makes the write visible there without locking.
     */
    @Volatile
    private var stopDataTransfer = false
    /**
     * True from the start packet until the first matching ACK or the timeout. Only the ACK that
     * finds it set launches UPLOAD_DATA, and TIMEOUT_CHECK fails only while it is still set.
     */
    @Volatile
    private var waitStartFeedBack = false
    private val handler: DataTransHandler
    private val mAckRes: AckRes

     private fun doAbort(type: Byte, subtype: Byte) {
         val data = byteArrayOf(0x02, type, subtype)
         serviceRef.get()!!.doSmartWheelCommand(1901, null, data)
     }

     private fun transferData(mainType: Byte,
                              subtype: Byte,
                              index: Byte, data: ByteArray) {
         // A data packet is 68 bytes: marker 4, the two type bytes, the packet index as a byte,
         // then exactly 64 payload bytes, so data must hold at least 64.
         val lens = 4 + 64
         val dataTem = ByteArray(lens)
         dataTem[0] = 4
         dataTem[1] = mainType
         dataTem[2] = subtype
         dataTem[3] = index
         System.arraycopy(data, 0, dataTem, 4, 64)
         serviceRef.get()!!.doSmartWheelCommand(1901, null, dataTem)
     }

     private fun transferStart(mainType: Byte,
                               subtype: Byte,
                               nLen: Int){
         // The start packet is 7 bytes: marker 0, the two type bytes, then the payload length as 4
         // little-endian bytes in bytes 3..6. For a 200-byte payload the length bytes are C8 00 00
         // 00.
         val data = byteArrayOf(0x0, mainType, subtype, 0, 0, 0, 0)
         System.arraycopy(toLittleEndArray(nLen), 0, data, 3, 4)

         serviceRef.get()!!.doSmartWheelCommand(1901, null, data)
     }

     fun doStartTransfer(){
         try {
             EeyoLog.d("[dataTran] doStartTransfer():")
             // The start packet is sent on the handler thread. The 3-second TIMEOUT_CHECK is
             // re-armed right after, replacing any earlier one, and reports a failure if no ACK
             // arrives.
             handler.sendEmptyMessage(START_DATA)
             handler.removeMessages(TIMEOUT_CHECK)
             handler.sendEmptyMessageDelayed(TIMEOUT_CHECK, 3000)
         } catch (e: Exception) {
             EeyoLog.e("[dataTran] doStartTransfer(): " + e + ", " + EeyoLog.getStackTrace(e))
         }
     }

     /**
      * Runs outside the looper, which may be blocked in UPLOAD_DATA, so it only updates mAckRes
      * and posts messages. A packet too short for the indexes below throws, and the catch logs it.
      */
     fun parseTransferRes(res: Int, packet: ByteArray) {
         try {
             EeyoLog.d("[dataTran] parseTransferRes() " + res + ", data = " + ArrayUtil.getStringData(packet))
             if (packet[1] != mainType) {
                 EeyoLog.d("[dataTran] parseTransferRes():skip (Type is dif)")
                 return
             }
             if (packet[2] != subType) {
                 EeyoLog.d("[dataTran] parseTransferRes()skip (SubType is dif)")
                 return
             }
             // Any reply with matching types restarts the 3-second timeout, but the timeout only
             // acts while waitStartFeedBack is set.
             handler.removeMessages(TIMEOUT_CHECK)
             handler.sendEmptyMessageDelayed(TIMEOUT_CHECK, 3000)
             if (packet[0] == 0x1.toByte()) { //檢驗BLE payload 是否是ACK 表態
                 EeyoLog.d("[dataTran] receive ack")
                 //get byte map
                 val bytemap = mAckRes.clearByteMap()
                 // In an ACK, bytes 3..10 form the 8-byte map, one bit per packet of the current
                 // batch of 64. A packet shorter than 11 bytes throws here.
                 System.arraycopy(packet, 3, bytemap, 0, 8)
                 mAckRes.byteMap = bytemap
                 // value and byteMap are written before the volatile ack, so a thread that reads
                 // ack as true also sees them.
                 mAckRes.value = STATE_UPLOAD_START
                 mAckRes.ack = true
                 if (waitStartFeedBack) { //準備進行下一步前進行判斷
                     EeyoLog.d("[dataTran] startUpload...")
                     waitStartFeedBack = false
                     // Only the ACK that answers the start packet launches the upload; later ACKs
                     // are picked up by the waiting loop through mAckRes.
                     handler.sendEmptyMessageDelayed(UPLOAD_DATA, 0)
                 }
             } else if (packet[0] == 0x2.toByte()) { //abort
                 EeyoLog.w("[dataTran] receive abort")
                 // Abort stores 2, which is not STATE_UPLOAD_START, so the waiting loop returns
                 // null and the caller reports failure.
                 mAckRes.value = 2
                 mAckRes.ack = true
             } else if (packet[0] == 0x3.toByte()) { //error
                 EeyoLog.w("[dataTran] receive error")
                 mAckRes.value = 3
                 mAckRes.ack = true
             } else {
                 EeyoLog.w("[dataTran] receive unknow format")
             }
             return
         } catch (ex: Exception) {
             EeyoLog.e("[dataTran] doDataTransfer():" + ex + "," + EeyoLog.getStackTrace(ex))
         }
     }

     /**
      * The stop flag makes a running UPLOAD_DATA leave its loops within one packet or one 50 ms
      * poll. MSG_QUIT queues behind it and then quits the looper.
      */
     fun releaseAll() {
         try {
             EeyoLog.d("[dataTran] releaseAll()" + stopDataTransfer)
             stopDataTransfer = true
             handler.sendEmptyMessageDelayed(MSG_QUIT, 0)
         } catch (e: Exception) {
             EeyoLog.e("[dataTran] releaseAll(): " + e + ", " + EeyoLog.getStackTrace(e))
         }
     }

     /**
      * Shared by parseTransferRes and the waiting loop. ack says a result is pending, value holds
      * 1 for ACK, 2 for abort or 3 for error, and byteMap holds the ACK's 8 map bytes.
      */
     private class AckRes {
         @Volatile
         var ack = false
         var value = 0
         var byteMap =
             byteArrayOf(0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte())

         /**
          * Gives the caller the current array and installs a fresh zero array, so later ACKs that
          * refill byteMap never touch an array already handed out.
          */
         fun clearByteMap(): ByteArray {
             val bytemap = byteMap
             byteMap =
                 byteArrayOf(0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte())
             return bytemap
         }
     }

     protected inner class DataTransHandler(looper: Looper) : Handler(looper) {
         override fun handleMessage(msg: Message) {
             try {
                 EeyoLog.d("[dataTran] DataTransHandler+" + msg.what)
                 when (msg.what) {
                     MSG_QUIT -> {
                         // quit also drops any messages still queued, such as a pending
                         // TIMEOUT_CHECK.
                         quit()
                     }

                     // Runs only while the looper is free: 3 seconds without an answer to the start.
                     TIMEOUT_CHECK -> if (waitStartFeedBack) {
                         // Cleared so that a late ACK cannot start the upload after the failure
                         // has been reported.
                         waitStartFeedBack = false
                         if (null != mCallback) {
                             mCallback.onDataTransferFail(STATE_UPLOAD_START)
                         }
                     }

                     // 檔案資訊交換
                     START_DATA -> {
                         try {
                             if (null != mCallback) {
                                 mCallback.onDataTransfer(STATE_UPLOAD_START, 0, 0, 0)
                             }
                             // Set before the send so that an ACK arriving on another thread right
                             // after it is already recognised as the start answer.
                             waitStartFeedBack = true
                             // mBinData!! throws for a null payload, and the catch below turns
                             // that into a start failure.
                             transferStart(mainType, subType,mBinData!!.size)
                         } catch (e: Exception) {
                             if (null != mCallback) {
                                 mCallback.onDataTransferFail(STATE_UPLOAD_START)
                             }
                             EeyoLog.e("[dataTran] DataTransHandler:" + e + "," + Utils.getStackTrace(e))
                         }
                     }

                     UPLOAD_DATA -> try {
                         if (null != mCallback) {
                             mCallback.onDataTransfer(STATE_UPLOAD_DATA, 0, 0, 0)
                         }
                         if (mBinData == null) {
                             EeyoLog.e("[dataTran] UPLOAD_DATA:skip (mData is null)")
                             if (null != mCallback) {
                                 mCallback.onDataTransferFail(STATE_UPLOAD_DATA)
                             }
                             return
                         }

                         // 需要傳送的檔案切割，共幾個資料包
                         val len = mBinData.size
                         // piece is the packet count rounded up. For example, 200 bytes gives 3
                         // full packets and res 8, so piece becomes 4 and the last packet carries
                         // 8 bytes.
                         var piece = len / 64
                         val res = len % 64

                         //一包封包
                         val vData = ByteArray(64)
                         if (res > 0) piece += 1
                         EeyoLog.d("[dataTran] DataTransHandler.UPLOAD_DATA:" + len + "," + piece + "," + res + "")

                         //空的資料，無法進行升級作業
                         if (piece == 0 && res == 0) {
                             EeyoLog.e("[dataTran] DataTransHandler.UPLOAD_DATA: count & res are 0")
                             if (null != mCallback) {
                                 mCallback.onDataTransferFail(STATE_UPLOAD_DATA)
                             }
                             return
                         }

                         //完整度 bit map
                         var byteMap =
                             byteArrayOf(0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte())
                         // Drops the ACK that answered the start packet, so the first wait only
                         // accepts a reply to the data.
                         mAckRes.ack = false
                         mAckRes.clearByteMap()
                         //要傳送的封包；若傳輸失敗會指到須再傳送的封包位址
                         var ii = 0
                         // ii runs to piece inclusive. The pass with ii == piece never sends
                         // packet piece: it either ends the loop or rewinds ii.
                         while (ii <= piece) { //造第ii個資料包內容
                             if(ii!=0){
                                 if (ii == piece) {  //傳送完畢，等待最後確定
                                     val byteMapW = waitCompleteOrFailSignal()
                                     if (byteMapW == null) {
                                         if (null != mCallback && !stopDataTransfer) {
                                             mCallback.onDataTransferFail(STATE_UPLOAD_DATA)
                                         }
                                         EeyoLog.d("[dataTran] waitCompleteOrFailSignal- fail (null)")
                                         break
                                     }
                                     byteMap = byteMapW
                                     if (isByteMapEmpty(byteMap)) {
                                         if (null != mCallback) {
                                             mCallback.onDataTransferSuccess(STATE_UPLOAD_DATA)
                                         }
                                         EeyoLog.d("[dataTran] waitCompleteOrFailSignal- onDataTransferSuccess()2," + ArrayUtil.getStringData(byteMap))
                                         break
                                     } else { //有傳輸未成功, 重新從第ii 封包傳送
                                         // Rewinds to the first packet of the last batch. With
                                         // piece 100, ii becomes 64; with piece 128, (128 - 1) /
                                         // 64 * 64 also gives 64 instead of an empty batch at 128.
                                         if (ii % 64 == 0) {
                                             ii = (ii - 1) / 64 * 64
                                         } else {
                                             ii = ii / 64 * 64
                                         }
                                         EeyoLog.d("[dataTran] retry from=" + ii + "," + ArrayUtil.getStringData(byteMap))
                                     }
                                 } else if (ii % 64 == 0) {  //次批傳送位址
                                     // Every 64 packets the thread blocks for the peer's 8-byte
                                     // map. A map with bits set replaces byteMap and only those
                                     // packets are resent; after an all-clear map all are sent.
                                     val byteMapW = waitContinueIdxOrFailSignal()
                                     if (byteMapW == null) {
                                         if (null != mCallback && !stopDataTransfer) {
                                             mCallback.onDataTransferFail(STATE_UPLOAD_DATA)
                                         }
                                         EeyoLog.e("[dataTran] waitContinueIdxOrFailSignal fail:$ii")
                                         break
                                     }
                                     byteMap = byteMapW
                                     if (isByteMapEmpty(byteMap)) {
                                         EeyoLog.d("[dataTran] next from=" + ii + "," + Utils.bytesToHex(byteMap))
                                         byteMap = ByteArray(8) { 0xFF.toByte() }
                                     } else { //有傳輸未成功, 重新從第retry 封包傳送
                                         // Rewinds to the start of the batch just sent, for
                                         // example from 64 to 0. The loop then walks that batch
                                         // again, sends only the packets whose bits the peer set,
                                         // and waits again at 64.
                                         ii = (ii - 1) / 64 * 64
                                         EeyoLog.d("[dataTran] retry from=" + ii + "," + Utils.bytesToHex(byteMap))
                                     }
                                 }
                             }
                             // Checked before every packet, so a stop takes effect within one
                             // packet.
                             if (stopDataTransfer) {
                                 EeyoLog.e("[dataTran] UPLOAD_DATA:StopPhoneFota break")
                                 break
                             }
                             // Zeroing first leaves the unused tail of a short last packet as
                             // zeros.
                             for (i in 0..63) {
                                 vData[i] = 0x00
                             }
                             // Bit ii % 64 of the map picks the packet within the current batch; a
                             // cleared bit skips it.
                             if (isByteMapOn(ii % 64, byteMap)) {  //此封包是否需要資料搬移
                                 val startIdx = ii * 64
                                 // Only the last packet can be short. When res is 0 the payload
                                 // ends on a 64-byte boundary and the last packet is full.
                                 if (ii == piece - 1) {  //最後一包
                                     if (res == 0) {
                                         System.arraycopy(mBinData, startIdx, vData, 0, 64)
                                     } else {
                                         System.arraycopy(mBinData, startIdx, vData, 0, res)
                                     }
                                 } else { //次批資料搬移
                                     System.arraycopy(mBinData, startIdx, vData, 0, 64)
                                 }
                                 transferData(mainType, subType, (ii).toByte(), vData)
                                 if (null != mCallback) {
                                     // Progress reports the packet index and the packet count, and
                                     // a resent packet reports again.
                                     mCallback.onDataTransfer(STATE_UPLOAD_DATA, 0, ii, piece)
                                 }
                             }
                             ++ii
                         }
                         // This covers a stop that broke out of the loop. The !stopDataTransfer
                         // checks at the waits skip their own report, so a stop produces a single
                         // failure call.
                         if (stopDataTransfer) {
                             EeyoLog.e("[dataTran] UPLOAD_DATA:StopPhoneFota return: " + ii + "(StopPhoneFota is true)")
                             if (null != mCallback) {
                                 mCallback.onDataTransferFail(STATE_UPLOAD_DATA)
                             }
                             return
                         }
                     } catch (e: Exception) {
                         if (null != mCallback) {
                             mCallback.onDataTransferFail(STATE_UPLOAD_DATA)
                         }
                         EeyoLog.e("[dataTran] FotaPhoneHandlerThread: $e")
                         EeyoLog.e("[dataTran] FotaPhoneHandlerThread: " + Utils.getStackTrace(e))
                     }
                 }
             } catch (e: Exception) {
                 EeyoLog.e("DataTransHandler:" + e + "," + Utils.getStackTrace(e))
             }
         }

         /**
          * True only when all 8 bytes are zero, which the loop treats as nothing left to resend in
          * the batch.
          */
         private fun isByteMapEmpty(bitsmap: ByteArray): Boolean {
             var bret = true
             for (item in bitsmap) {
                 if (item != 0x00.toByte()) {
                     bret = false
                     break
                 }
             }
             return bret
         }

         /**
          * Bits are read least significant first. For example, idx 10 reads byte 1 shifted right
          * twice, so a byte of 0x04 gives true. The arithmetic shift only fills high bits, so
          * after widx shifts bit 0 still holds original bit widx.
          */
         private fun isByteMapOn(idx: Int,
                                 bitsmap: ByteArray): Boolean {
             val aidx = idx / 8
             val widx = idx % 8
             val item = bitsmap[aidx]
             var b: Byte = item
             for (i in 0 until widx) {
                 val s = (b.toInt() shr 1).toShort()
                 b = s.toByte()
             }
             return b.toInt() and 1 == 1
         }

         /**
          * The final wait uses the same ACK handling as the wait after each batch.
          */
         private fun waitCompleteOrFailSignal(): ByteArray? {
             return waitContinueIdxOrFailSignal()
         }

         /**
          * Polls every 50 ms on the handler thread, which TIMEOUT_CHECK cannot reach meanwhile, so
          * it gives up by itself after 3 seconds without an answer. Otherwise parseTransferRes,
          * called from another thread, or stopDataTransfer ends it. It returns the stored map for
          * an ACK, and null on abort, error, silence or stop.
          */
         private fun waitContinueIdxOrFailSignal(): ByteArray? {
             var bytemap: ByteArray? = null
             try {
                 val startTime = System.currentTimeMillis()
                 var idx = 0
                 while (!stopDataTransfer && System.currentTimeMillis() - startTime < 3000) {
                     if (mAckRes.ack) {
                         // An ACK stores 1 here, while abort (2) and error (3) fall to the else
                         // branch.
                         if (mAckRes.value == STATE_UPLOAD_START) {
                             EeyoLog.d("[dataTran] 0xBD state: " + mAckRes.value + ", response_time = " + (System.currentTimeMillis() - startTime))
                             // ack is cleared and the map taken so that the next wait does not see
                             // this reply again.
                             mAckRes.ack = false
                             bytemap = mAckRes.clearByteMap()
                         } else {
                             // The error path returns null and the caller reports the failure.
                             mAckRes.ack = false
                             mAckRes.clearByteMap()
                             EeyoLog.e("[dataTran] 0xBD state err: " + mAckRes.value + ", response_time = "
                                     + (System.currentTimeMillis() - startTime))
                         }
                         return bytemap
                     }
                     ++idx
                     // With 50 ms sleeps this logs about once a second.
                     if (idx % 20 == 0) {
                         EeyoLog.d("[dataTran] DataTransferHandlerThread:UPLOAD_FOTA_BIN_sleep1: " + idx)
                     }
                     Thread.sleep(50)
                 } //end while
                 L.e(TAG, "UPLOAD_FOTA_BIN:StopPhoneFota stop wait")
             } catch (e: Exception) {
                 EeyoLog.e("waitContinueIdxOrFailSignal:" + e + "," + Utils.getStackTrace(e))
             }
             return null
         }
     }

     init {
         // start() must come before looper, which returns null for a thread never started and
         // otherwise blocks until the looper exists. The handler is then bound to this thread's
         // looper.
         start()
         handler = DataTransHandler(looper)
         mAckRes = AckRes()
     }

     companion object {
         private const val TAG = "DataTransferHandlerThread"

         /**
          * Message codes for DataTransHandler. The STATE_ values below are a separate set passed
          * to Callback.
          */
         private const val START_DATA = 5002
         private const val UPLOAD_DATA = 5003
         private const val TIMEOUT_CHECK = 5004
         private const val MSG_QUIT = 5001

         /**
          * STATE_UPLOAD_START is also the value an ACK stores in AckRes.value, and the waiting
          * loop compares against it.
          */
         private const val STATE_UPLOAD_START = 1
         private const val STATE_UPLOAD_DATA = 2

         /**
          * Writes the least significant byte first, so 0x01020304 becomes 04 03 02 01. array()
          * returns the whole backing array, whatever flip does to the position.
          */
         private fun toLittleEndArray(values: Int): ByteArray { //int 轉小端序ByteArray
             val byteBuffer = ByteBuffer.allocate(Int.SIZE_BYTES)
             byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
             byteBuffer.putInt(values)
             (byteBuffer as Buffer).flip()
             return byteBuffer.array()
         }
     }

    /**
     * All shown calls happen on the handler thread. onDataTransfer reports progress as (state, 0,
     * packet index, packet count) during upload, and with zeros when each phase begins. The fail
     * and success calls carry the phase that ended.
     */
    interface Callback {
        fun onDataTransferSuccess(state: Int)
        fun onDataTransferFail(state: Int)
        fun onDataTransfer(state: Int, data1: Int, data2: Int, data3: Int)
    }

 }
