/*
 * Sends a fixed list of wheel query commands to the service one at a time, using the main looper
 * for timeouts. startCommand sends the first command; the next one goes out when checkNextCommand
 * sees a response for the command in flight, or when the 3-second timeout fires. Each send
 * restarts that timeout. isFinished becomes true when a response or timeout is handled with the
 * queue already empty, and release cancels the pending timeout.
 */
package com.galmetia.smartwheel.service

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.galmetia.smartwheel.helper.Utils
import com.galmetia.smartwheel.log.L
import java.util.LinkedList
import java.util.Queue

/**
 * 依序查詢車輛資料
 */

class SequentialQueryWheelData constructor(val service : SwxService) {

    companion object {
        const val TAG = "SequentialQueryWheelData"
        /**
         * 12001 is listed twice, so it is sent twice in one run.
         */
        val QUERY_COMMANDS: List<Int> =
            listOf(
                11001,
                11002,
                11005,
                11007,
                12001,
                12003,
                12004,
                12005,
                13003,
                13004,
                13006,
                13010,
                12001
            )
        const val MSG_TIMEOUT = 2000
    }

    private var isFinished = false
    private var currentCommand = 0
    /**
     * Each instance copies the list; commands are consumed and never refilled, so a second start
     * after the queue empties sends nothing.
     */
    private val commandQueue: Queue<Int> = LinkedList(QUERY_COMMANDS)

    //取得依序要車輛資料的FLAG值
    fun isFinished(): Boolean {
        return isFinished
    }

    /**
     * Timeout
     */
    private var mTimeoutCount = 0

    private val mMainHandler = Handler(Looper.getMainLooper(),object :Handler.Callback{
        override  fun handleMessage(msg: Message): Boolean {
            try {
                if (msg.what == MSG_TIMEOUT) {
                    L.w(
                        TAG,
                        "mMainHandler: " + msg.what + "(MSG_TIMEOUT), " + mTimeoutCount + ", " + currentCommand
                    )
                    ++mTimeoutCount
                    if (mTimeoutCount < 1) {
                        service.doSmartWheelCommand(currentCommand, null, null)
                        reSendTimeoutMsg()
                    } else {
                        // A timeout moves on to the next command; if the queue is already empty,
                        // it marks finished and nextCommand only logs.
                        mTimeoutCount = 0
                        if (commandQueue.size == 0) {
                            L.d(TAG, "sequential query finish2()")
                            isFinished = true
                        }
                        nextCommand()
                    }
                }
            } catch (e: Exception) {
                L.e(TAG, "handleMessage: $e, ${Utils.getStackTrace(e)}")
            }
            // Returning false lets the Handler's own handleMessage run as well.
            return false
        }
        })


    private fun reSendTimeoutMsg() {
        mMainHandler.removeMessages(MSG_TIMEOUT)
        mMainHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, 3000)
    }

    //是否繼續讓送依序資料讀取COMMAND
    fun checkNextCommand(paramInt: Int): Boolean {
        // Checked before matching, so any response arriving after the last command was taken sets
        // the flag.
        if (commandQueue.size == 0) {
            L.d(TAG, "sequential query finish()")
            isFinished = true
        }
        // A response for another command returns false and leaves the current timeout running.
        if (paramInt != currentCommand) return false
        nextCommand()
        return true
    }

    //送出佇列中的下一個查詢指令，並重設逾時
    fun nextCommand() {
        try {
            if (commandQueue.size <= 0) {
                L.e(TAG, "nextCommand: skip (mList is 0)")
                return
            }
            // The size check above keeps remove() from throwing on an empty queue.
            currentCommand = commandQueue.remove()
            val i = currentCommand
            service.doSmartWheelCommand(i, null, null)
            L.d(TAG, "nextCommand:doSmartWheelCommand: $currentCommand, ${commandQueue.size}")
            reSendTimeoutMsg()
        } catch (e: Exception) {
            L.e("SequentialQueryWheelData", "forceNextCommand:$e," + Utils.getStackTrace(e))
        }
    }

    /**
     * Only cancels the timeout; the queue and the current command stay as they are.
     */
    fun release() {
        mMainHandler.removeMessages(MSG_TIMEOUT)
    }

    fun startCommand(){
        nextCommand()
    }


}
