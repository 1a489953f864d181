/*
 * Hands every broadcast this receiver gets to one settable callback, then logs its action.
 */
package com.galmetia.smartwheel.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Receives system BT state change intents and forwards them to the registered callback.
 * */

class BtStateReceiver : BroadcastReceiver() {
    private val TAG = "SwxBle"
    /**
     * Only one callback is held, so setting another replaces it and null stops forwarding.
     */
    private var mCallBk: IStateCallBack? = null

    interface IStateCallBack {
        fun onReceive(intent: Intent?)
    }

    fun setStateBtCallBack(callbk: IStateCallBack?) {
        mCallBk = callbk
    }


    override fun onReceive(context: Context?, intent: Intent) {
        // Exceptions thrown by the callback are caught and logged here, so they do not leave
        // onReceive, though the debug log line is then skipped.
        try {
            val action = intent.action
            mCallBk?.onReceive(intent)

            Log.d(TAG, "[BtStateReceiver] Service receiver action - $action, intent=${intent}")
        } catch (e: Exception) {
            Log.e(TAG, "[BtStateReceiver]:$e")
            e.printStackTrace()
        }
    }
}
