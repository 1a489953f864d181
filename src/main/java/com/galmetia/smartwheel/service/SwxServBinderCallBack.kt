/*
 * Base for callbacks on wheel command results; subclass work in onSmartWheelCommandSub has its
 * exceptions logged and swallowed.
 */
package com.galmetia.smartwheel.service

import galmetia.com.smartwheelsdk.EeyoLog

import java.util.Arrays

abstract class SwxServBinderCallBack(val keepState: Int, val commandId: Int) {
    companion object {
        const val KEEP_STATE_ALWAYS = 1
        const val KEEP_STATE_ONCE = 2
    }
    fun onSmartWheelCommand(command: Int, data: IntArray): Boolean {
        try {
            onSmartWheelCommandSub(command, data)
        } catch (e: Exception) {
            EeyoLog.e("onSmartWheelCommand" + command + "," + Arrays.toString(data))
            EeyoLog.e("onSmartWheelCommand" + e + "," + EeyoLog.getStackTrace(e))
        }

        // True only for a one-shot callback seeing its own command, for example KEEP_STATE_ONCE
        // with commandId 12001 receiving 12001; KEEP_STATE_ALWAYS never returns true.
        return commandId == command && keepState == SwxServBinderCallBack.KEEP_STATE_ONCE
    }

    abstract fun onSmartWheelCommandSub(command: Int, data: IntArray)
}
