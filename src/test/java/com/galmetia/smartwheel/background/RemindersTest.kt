/*
 * Checks the charging reminder and the battery-care reminder through the shadow AlarmManager and
 * NotificationManager. Charge tests move the default time zone so the wall clock shows a chosen
 * hour, seed the daily history in Room, and call handleChargeReminder with the battery left. The
 * resulting alarm is found by the receiver class its PendingIntent targets, and notifications are
 * compared as title|text strings.
 */
package com.galmetia.smartwheel.background

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.galmetia.smartwheel.AppHost
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.data.entities.DailyRideRecord
import com.galmetia.smartwheel.model.AppDatabase
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.model.EeyoBehavior
import com.galmetia.smartwheel.utils.BatteryNotifyAlarmReceiver
import com.galmetia.smartwheel.utils.ChargeAlarmReceiver
import com.galmetia.smartwheel.utils.DateTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowAlarmManager
import java.util.SimpleTimeZone
import java.util.TimeZone

/** Charging reminder and battery-care reminder: alarms, receivers, notifications. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class RemindersTest {

    /** Runs [block] in a time zone where the wall clock now shows [hour] o'clock. */
    private fun atLocalHour(hour: Int, block: () -> Unit) {
        val saved = TimeZone.getDefault()
        // The current UTC hour, from whole hours since the epoch; at 13:xx UTC a wanted hour of 15
        // gives an offset of +2.
        val utcHour = ((System.currentTimeMillis() / 3_600_000) % 24).toInt()
        var offset = hour - utcHour
        // Keeps the offset within -11..+12 hours: at 01:00 UTC a wanted 22 gives 21, which becomes
        // -3, and a wanted 0 at 23:00 UTC gives -23, which becomes +1.
        if (offset > 12) offset -= 24
        if (offset < -11) offset += 24
        TimeZone.setDefault(SimpleTimeZone(offset * 3_600_000, "hour$hour"))
        try { block() } finally { TimeZone.setDefault(saved) }
    }

    private val alarms get() = shadowOf(AppHost.app.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(AppHost.app.getSystemService(NotificationManager::class.java))

    /**
     * Null when no alarm, or more than one, targets the receiver's class; the tests use it both to
     * fetch an alarm and to show that none is set.
     */
    private fun alarmOf(receiver: Class<*>): ShadowAlarmManager.ScheduledAlarm? =
        alarms.scheduledAlarms.singleOrNull { shadowOf(it.operation).savedIntent.component?.className == receiver.name }

    private fun fire(alarm: ShadowAlarmManager.ScheduledAlarm) {
        // Cancelled before sending, so any alarm of this receiver found afterwards was set again
        // by the receiver itself.
        AppHost.app.getSystemService(AlarmManager::class.java).cancel(alarm.operation!!)
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun shownTexts() = notifications.allNotifications.map {
        "${it.extras.getCharSequence("android.title")}|${it.extras.getCharSequence("android.text")}"
    }

    /** Today's record plus the days before it: the history the reminder reads. */
    private fun history(todayConsumption: Int, vararg daysAgoToConsumption: Pair<Int, Int>) = runBlocking {
        val dao = AppDatabase.getDatabase(AppHost.app).dailyRideRecordDao()
        // Clears existing rows so only the days given here make up the history.
        dao.getAll().forEach { dao.delete(it) }
        daysAgoToConsumption.forEach { (daysAgo, used) ->
            dao.insert(DailyRideRecord(timestamp = DateTime().shiftDay(-daysAgo).calendarOfDayEnd().timeInMillis, batteryConsumption = used))
        }
        // Today's usage is kept in Config, not in the table; the triggered flag and always-remind
        // setting are reset for each test.
        Config.dailyRide = DailyRideRecord(batteryConsumption = todayConsumption)
        Config.isChargeRemindTriggered = false
        Config.alwaysChargingReminder = false
    }

    @Test
    fun afternoonRideWithTooLittleBatterySetsThe21hAlarmOnceADay() = atLocalHour(15) {
        AppHost.supplyService()
        // the most used on one of the last seven days is 30 %; an older day's 50 % does not count
        history(12, 1 to 5, 2 to 30, 3 to 5, 4 to 5, 5 to 5, 6 to 5, 9 to 50)

        // 31 % left, one above the seven-day peak of 30 %, sets no alarm; 30 % does.
        runBlocking { EeyoBehavior.handleChargeReminder(31) }
        assertNull(alarmOf(ChargeAlarmReceiver::class.java))

        runBlocking { EeyoBehavior.handleChargeReminder(30) }
        val alarm = alarmOf(ChargeAlarmReceiver::class.java)!!
        // At 15:00 local time the alarm is set for 21:00 the same day.
        assertEquals(DateTime().setTime(21, 0, 0, 0).millisecond(), alarm.triggerAtTime)

        // at 21:00 the declared receiver shows the reminder
        fire(alarm)
        val ctx = AppHost.app
        assertEquals(listOf("${ctx.getString(R.string.charging_reminder_title)}|${ctx.getString(R.string.charging_reminder_msg)}"), shownTexts())

        // a second ride the same day reminds no more
        runBlocking { EeyoBehavior.handleChargeReminder(10) }
        // fire cancelled the first alarm, so null here means the 10 % ride set no new one.
        assertNull(alarmOf(ChargeAlarmReceiver::class.java))
    }

    @Test
    fun eveningRideWithTooLittleBatteryNotifiesAtOnce() = atLocalHour(22) {
        AppHost.supplyService()
        // Only today's 25 % used; with 20 % left at 22:00, the reminder comes as a notification
        // and no alarm is set.
        history(25)

        runBlocking { EeyoBehavior.handleChargeReminder(20) }

        assertNull(alarmOf(ChargeAlarmReceiver::class.java))
        assertEquals(listOf(AppHost.app.getString(R.string.charging_reminder_title)), shownTexts().map { it.substringBefore('|') })
    }

    @Test
    fun batteryCareReminderComesAfter30DaysAtMostTwiceAndSurvivesABoot() {
        AppHost.supplyService()
        val app = AppHost.app
        BatteryNotifyAlarmReceiver.resetAlarm(app)
        val first = alarmOf(BatteryNotifyAlarmReceiver::class.java)!!
        // The first alarm falls 30 days ahead; the window allows up to a minute between scheduling
        // and this check.
        assertTrue(first.triggerAtTime - System.currentTimeMillis() in 30L * 86_400_000 - 60_000..30L * 86_400_000)

        // the phone restarts: alarms are gone, the receiver re-arms the same time
        app.getSystemService(AlarmManager::class.java).cancel(first.operation!!)
        // The boot broadcast is limited to the app's package, so it reaches the app's declared
        // receiver; idling the main looper lets it run.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(first.triggerAtTime, alarmOf(BatteryNotifyAlarmReceiver::class.java)!!.triggerAtTime)

        val message = app.getString(R.string.battery_notify_msg)
        // Each of the first two firings must show exactly one notification; cancelAll clears it so
        // the next check sees only the new one.
        repeat(2) {
            fire(alarmOf(BatteryNotifyAlarmReceiver::class.java)!!)
            assertTrue(shownTexts().toString(), shownTexts().single().endsWith("|$message"))
            app.getSystemService(NotificationManager::class.java).cancelAll()
        }
        // the alarm left after the second shows nothing
        fire(alarmOf(BatteryNotifyAlarmReceiver::class.java)!!)
        assertEquals(emptyList<String>(), shownTexts())
    }
}
