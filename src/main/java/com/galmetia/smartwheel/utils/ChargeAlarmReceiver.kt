/*
 * Shows a charging reminder notification when its alarm arrives, with companion calls to book or
 * cancel that alarm. No follow-up alarm is booked on delivery, so each alarm fires once.
 */
package com.galmetia.smartwheel.utils

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.helper.makeChargingNotification
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config
import java.util.Date

class ChargeAlarmReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // TAG here is the top-level constant from ChargeAlarmReceiverKt.
        L.d(TAG, "ChargeAlertReceiver > intent: $intent")

        // With a null context nothing is shown.
        context?.let {ctx ->
            val title = ctx.getString(R.string.charging_reminder_title)
            val msg = ctx.getString(R.string.charging_reminder_msg)
            makeChargingNotification(ctx, msg, title)
        }
    }

    companion object {
        private fun getPendingIntent(context: Context): PendingIntent {
            val intent = Intent(context, ChargeAlarmReceiver::class.java)
            intent.addCategory(CHARGE_REMINDER_CATEGORY)
            intent.putExtra("type", CHARGE_REMINDER_CATEGORY)
            // The request code and category differ from the battery reminder's, so the two alarms
            // never replace each other.
            return PendingIntent.getBroadcast(context,
                CHARGE_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        fun cancelAlarm(context: Context) {
            L.d(TAG, "cancel Charge Alarm")
            val intent = getPendingIntent(context)
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(intent)
            // 把通知值設為false
            Config.isChargeRemindTriggered = false
        }

        /**
         * Callers may pass their own wall-clock trigger time; otherwise it is derived from
         * DateTime.
         */
        fun setChargeAlarm(context: Context, triggerMillis: Long = DateTime().setTime(21, 0, 0, 0).millisecond()) {
            cancelAlarm(context)
            L.d(TAG, "setChargeAlarm at: ${Date(triggerMillis)}")
            val intent = getPendingIntent(context)
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerMillis, intent)
        }
    }
}
