/*
 * Runs a battery reminder as a chain of single alarms. setAlarm books one RTC_WAKEUP broadcast to
 * this receiver, and each delivery shows a notification and books the next alarm. At most two
 * notifications go out until resetAlarm zeroes Config.batteryNotifyCount. The trigger time is
 * saved in Config so that a boot can rebook the same moment.
 */
package com.galmetia.smartwheel.utils

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.helper.makeBatteryStatusNotification
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config
import java.util.Date

// 定期發出電池通知給用戶，開機後重新設定鬧鐘
class BatteryNotifyAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        L.d(TAG, "onReceive battery alarm $intent, batteryNotifyCount = ${Config.batteryNotifyCount}")
        when(intent.action){
            Intent.ACTION_BOOT_COMPLETED -> {
                // Rebooks the saved time; if that moment has already passed, AlarmManager delivers
                // the alarm right away.
                setAlarm(context, Config.batteryAlarmTimestamp)
            }
            else -> {
                // 判斷收到的通知類型
                val bundle = intent.extras
                // Only intents whose type extra matches the category act; any other intent is
                // ignored.
                if (bundle?.get("type") == BATTERY_NOTIFY_CATEGORY) {
                    // A count of 0 or 1 notifies and books the next alarm. At 2 nothing is booked,
                    // so the chain stops.
                    if (Config.batteryNotifyCount < 2) {
                        L.d(TAG, "receive battery alarm ")
                        // 通知用戶要準備充電了，最多提示兩次
                        val msg = context.getString(R.string.battery_notify_msg)
                        makeBatteryStatusNotification(context, msg)
                        Config.batteryNotifyCount += 1
                        setAlarm(context)
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG = "BatteryNotifyAlarmReceiver"

        private fun cancelAlarm(context: Context) {
            L.d(TAG, "cancel battery alarm")
            val intent = getPendingIntent(context)
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(intent)
        }

        private fun getPendingIntent(context: Context): PendingIntent {
            val intent = Intent(context, BatteryNotifyAlarmReceiver::class.java)
            intent.addCategory(BATTERY_NOTIFY_CATEGORY)
            intent.putExtra("type", BATTERY_NOTIFY_CATEGORY)
            // The same request code, component and category make every call yield the same
            // PendingIntent, so cancel and set address one alarm.
            return PendingIntent.getBroadcast(context,
                BATTERY_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        private fun setAlarm(context: Context, triggerMillis: Long = DateTime().shiftDay(NOTIFY_PERIOD_DAYS).millisecond()) {
            // Cancelling first leaves only one pending battery alarm.
            cancelAlarm(context)
            L.d(TAG, "set battery alarm at: ${Date(triggerMillis)}")
            val intent = getPendingIntent(context)
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // triggerMillis 是實際時間，所以用 RTC 類型
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerMillis, intent)
            Config.batteryAlarmTimestamp = triggerMillis
        }

        fun resetAlarm(context: Context) {
            // 重設次數後就還可以再提醒兩次
            Config.batteryNotifyCount = 0
            setAlarm(context)
        }
    }
}
