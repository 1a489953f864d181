/*
 * Wraps one mutable Calendar, built in the default locale and time zone, with field readers,
 * copies snapped to the start or end of its day, week, month or year, comparisons, and in-place
 * shifts. Every boundary helper starts from calendarOfDayBegin, which clones the wrapped Calendar,
 * so none of them moves this object; the end helpers step forward one unit and back one second.
 * The isToday-style checks build a fresh instance of the current time on each call, while setTime,
 * the shift methods, today and update change this instance and return it for chaining.
 */
package com.galmetia.smartwheel.utils

import java.util.Calendar
import java.util.Date
import java.util.Locale

class DateTime {
    /**
     * @param year       : 年
     * @param month      : 月份，起始值為0
     * @param dayOfMonth : 日
     * @param hourOfDay  : 小時
     * @param minute     : 分鐘
     * @param second     : 秒
     */
    constructor(year: Int, month: Int, dayOfMonth: Int, hourOfDay: Int, minute: Int, second: Int) {
        // getInstance starts at the current moment; update then overwrites the date, the time and
        // the milliseconds.
        mCalendar = Calendar.getInstance(Locale.getDefault())
        update(year, month, dayOfMonth, hourOfDay, minute, second)
    }

    /**
     * 從[Calendar]建立
     */
    constructor(calendar: Calendar) {
        // Cloned so that shifts on this object and changes to the caller's Calendar stay apart.
        mCalendar = calendar.clone() as Calendar
    }

    /**
     * 從[Date]建立
     */
    constructor(date: Date) {
        mCalendar = Calendar.getInstance(Locale.getDefault())
        update(date.time)
    }

    /**
     * 從毫秒數建立
     */
    constructor(millisecond: Long) {
        mCalendar = Calendar.getInstance(Locale.getDefault())
        update(millisecond)
    }

    /**
     * 預設: 時間為目前時間
     */
    constructor() {
        mCalendar = Calendar.getInstance(Locale.getDefault())
    }

    /**
     * 取得Calendar, 以便自行運算, base不變
     */
    fun calendar(): Calendar {
        // Returns the wrapped instance itself, not a copy, so any set or add on it changes this
        // object; the calendarOf helpers return detached copies.
        return mCalendar
    }

    /**
     * 當天00:00:00的Calendar, 以便自行運算
     */
    fun calendarOfDayBegin(): Calendar {
        // Works on a clone so the wrapped time is kept.
        val calendar = mCalendar.clone() as Calendar
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        return calendar
    }

    /**
     * 當天23:59:59的Calendar, 以便自行運算
     */
    fun calendarOfDayEnd(): Calendar {
        val calendar = calendarOfDayBegin()
        // Adding a calendar day instead of 24 hours reaches the next midnight even on days of
        // unusual length in the local zone; one second back gives 23:59:59 with zero milliseconds.
        calendar.add(Calendar.DATE, 1)
        calendar.add(Calendar.SECOND, -1)
        return calendar
    }

    /**
     * 當月1號00:00:00的Calendar, 以便自行運算
     */
    fun calendarOfMonthBegin(): Calendar {
        val calendar = calendarOfDayBegin()
        calendar[Calendar.DAY_OF_MONTH] = 1
        return calendar
    }

    /**
     * 當月最後一天23:59:59的Calendar, 以便自行運算
     */
    fun calendarOfMonthEnd(): Calendar {
        val calendar = calendarOfMonthBegin()
        // In a 30-day month, the 1st at 00:00:00 plus one month minus one second is the 30th at
        // 23:59:59, which is what daysOfMonth reads.
        calendar.add(Calendar.MONTH, 1)
        calendar.add(Calendar.SECOND, -1)
        return calendar
    }

    /**
     * 當週星期天00:00:00的Calendar, 以便自行運算
     */
    fun calendarOfWeekBegin(): Calendar {
        val calendar = calendarOfDayBegin()
        // Which Sunday is picked follows the Calendar's week definition, taken from the default
        // locale in the constructors.
        calendar[Calendar.DAY_OF_WEEK] = Calendar.SUNDAY
        return calendar
    }

    /**
     * 當週星期六23:59:59的Calendar, 以便自行運算
     */
    fun calendarOfWeekEnd(): Calendar {
        val calendar = calendarOfWeekBegin()
        calendar.add(Calendar.WEEK_OF_YEAR, 1)
        calendar.add(Calendar.SECOND, -1)
        return calendar
    }

    /**
     * 當年1月1日00:00:00的Calendar, 以便自行運算
     */
    fun calendarOfYearBegin(): Calendar {
        val calendar = calendarOfDayBegin()
        calendar[Calendar.DAY_OF_YEAR] = 1
        return calendar
    }

    /**
     * 當年12月31日23:59:59的Calendar, 以便自行運算
     */
    fun calendarOfYearEnd(): Calendar {
        val calendar = calendarOfYearBegin()
        calendar.add(Calendar.YEAR, 1)
        calendar.add(Calendar.SECOND, -1)
        return calendar
    }

    /**
     * 產生新的Date
     */
    fun date(): Date {
        return mCalendar.time
    }

    /**
     * 當天日, 從[Calendar.DAY_OF_MONTH]取得
     */
    fun dayOfMonth(): Int {
        return mCalendar[Calendar.DAY_OF_MONTH]
    }

    /**
     * 本月有幾天
     */
    fun daysOfMonth(): Int {
        return calendarOfMonthEnd()[Calendar.DAY_OF_MONTH]
    }

    /**
     * 本年有幾天
     */
    fun daysOfYear(): Int {
        // The year's last second has day number 365, or 366 in a leap year.
        return calendarOfYearEnd()[Calendar.DAY_OF_YEAR]
    }

    /**
     * 當天時, 從[Calendar.HOUR_OF_DAY]取得
     */
    fun hourOfDay(): Int {
        return mCalendar[Calendar.HOUR_OF_DAY]
    }

    /**
     * 在給定的時間之晚
     */
    fun isAfter(calendar: Calendar?): Boolean {
        // Calendar.after returns false for a null argument, so a null calendar never counts as
        // earlier; isBefore behaves the same.
        return mCalendar.after(calendar)
    }

    /**
     * 在給定的時間之晚
     */
    fun isAfter(dateTime: DateTime): Boolean {
        return isAfter(dateTime.calendar())
    }

    /**
     * 在給定的時間之前
     */
    fun isBefore(calendar: Calendar?): Boolean {
        return mCalendar.before(calendar)
    }

    /**
     * 在給定的時間之前
     */
    fun isBefore(dateTime: DateTime): Boolean {
        return isBefore(dateTime.calendar())
    }

    /**
     * 介於兩給定的時間, 包含邊界值
     */
    fun isBetween(start: DateTime, end: DateTime): Boolean {
        // Equal instants at either end match through isSame; otherwise the time must lie strictly
        // between. If start is later than end, only an exact match on an end returns true.
        return isSame(start.calendar()) || isSame(end.calendar()) || isAfter(start) && isBefore(end)
    }

    /**
     * 判斷是否等於
     */
    fun isSame(calendar: Calendar): Boolean {
        // Compares absolute instants, so Calendars in different zones can match while showing
        // different wall-clock times.
        return mCalendar.timeInMillis == calendar.timeInMillis
    }

    /**
     * 判斷是否等於
     */
    fun isSame(dateTime: DateTime): Boolean {
        return isSame(dateTime.calendar())
    }

    /**
     * 是否同一天
     */
    fun isSameDay(dateTime: DateTime): Boolean {
        // Year, then month, then day of month must agree, so the same day number in another month
        // never matches.
        return if (!isSameMonth(dateTime)) {
            false
        } else dayOfMonth() == dateTime.dayOfMonth()
    }

    /**
     * 是否同年月
     */
    fun isSameMonth(dateTime: DateTime): Boolean {
        return if (!isSameYear(dateTime)) {
            false
        } else month() == dateTime.month()
    }

    /**
     * 是否同一週
     */
    fun isSameWeek(dateTime: DateTime): Boolean {
        // Comparing the week-begin copies keeps a week that spans New Year together on both sides.
        val begin = calendarOfWeekBegin()
        val otherBegin = dateTime.calendarOfWeekBegin()
        return begin[Calendar.YEAR] == otherBegin[Calendar.YEAR] &&
            begin[Calendar.DAY_OF_YEAR] == otherBegin[Calendar.DAY_OF_YEAR]
    }

    /**
     * 是否同年
     */
    fun isSameYear(dateTime: DateTime): Boolean {
        return year() == dateTime.year()
    }

    /**
     * 是否為這個月
     */
    fun isThisMonth(): Boolean {
        // The answer follows the clock at call time.
        return isSameMonth(DateTime(Date()))
    }

    /**
     * 是否為這週
     */
    fun isThisWeek(): Boolean {
        return isSameWeek(DateTime(Date()))
    }

    /**
     * 是否為今年
     */
    fun isThisYear(): Boolean {
        return isSameYear(DateTime(Date()))
    }

    /**
     * 是否為今日
     */
    fun isToday(): Boolean {
        return isSameDay(DateTime(Date()))
    }

    /**
     * 是否為明日
     */
    fun isTomorrow(): Boolean {
        // shiftDay moves the freshly built current time one day ahead, not this object.
        return isSameDay(DateTime(Date()).shiftDay(1))
    }

    /**
     * 取得時間的millisecond
     */
    fun millisecond(): Long {
        return mCalendar.timeInMillis
    }

    /**
     * 當天分, 從[Calendar.MINUTE]取得
     */
    fun minute(): Int {
        return mCalendar[Calendar.MINUTE]
    }

    /**
     * 取得月份(0為1月), 從[Calendar.MONTH]取得
     */
    fun month(): Int {
        return mCalendar[Calendar.MONTH]
    }

    /**
     * 當天秒, 從[Calendar.SECOND]取得
     */
    fun second(): Int {
        return mCalendar[Calendar.SECOND]
    }

    /**
     * 設定時分秒
     */
    fun setTime(hour: Int, minute: Int, second: Int, millis: Int): DateTime {
        // The date stays; with a lenient Calendar, as getInstance gives, out-of-range values roll
        // over, so hour 24 becomes 00:00 of the next day.
        mCalendar[Calendar.HOUR_OF_DAY] = hour
        mCalendar[Calendar.MINUTE] = minute
        mCalendar[Calendar.SECOND] = second
        mCalendar[Calendar.MILLISECOND] = millis
        return this
    }

    /**
     * 安排在n天後的時刻, n可為負數
     */
    fun shiftDay(shift: Int): DateTime {
        // Moves by calendar days and keeps the time of day; a negative shift moves back.
        mCalendar.add(Calendar.DATE, shift)
        return this
    }

    /**
     * 依所傳入參數安排n小時後的時刻
     */
    fun shiftHours(shift: Int): DateTime {
        mCalendar.add(Calendar.HOUR_OF_DAY, shift)
        return this
    }

    /**
     * 依所傳入參數安排n分鐘後的時刻
     */
    fun shiftMinutes(shift: Int): DateTime {
        mCalendar.add(Calendar.MINUTE, shift)
        return this
    }

    /**
     * 安排在n個月後的時刻, n可為負數
     */
    fun shiftMonth(shift: Int): DateTime {
        // Calendar.add pins the day when the target month is shorter: the 31st shifted by one
        // month into a 30-day month becomes the 30th.
        mCalendar.add(Calendar.MONTH, shift)
        return this
    }

    /**
     * 依所傳入參數安排n秒後的時刻
     */
    fun shiftSeconds(shift: Int): DateTime {
        mCalendar.add(Calendar.SECOND, shift)
        return this
    }

    /**
     * 安排在n週後的時刻, n可為負數
     */
    fun shiftWeek(shift: Int): DateTime {
        mCalendar.add(Calendar.WEEK_OF_YEAR, shift)
        return this
    }

    /**
     * 安排在n年後的時刻, n可為負數
     */
    fun shiftYear(shift: Int): DateTime {
        mCalendar.add(Calendar.YEAR, shift)
        return this
    }

    /**
     * 修改為現在時刻
     */
    fun today(): DateTime {
        mCalendar.time = Date()
        return this
    }

    /**
     * 更新為指定的時間(毫秒數)
     */
    fun update(millisecond: Long) {
        mCalendar.timeInMillis = millisecond
    }

    /**
     * 取得當年第幾週, 從[Calendar.WEEK_OF_YEAR]取得
     */
    fun weekOfYear(): Int {
        return mCalendar[Calendar.WEEK_OF_YEAR]
    }

    /**
     * 取得年, 從[Calendar.YEAR]取得
     */
    fun year(): Int {
        return mCalendar[Calendar.YEAR]
    }

    /**
     * The only state; every mutator changes it in place.
     */
    private var mCalendar: Calendar

    /**
     * 將年月日時分秒以int存入Calendar
     */
    fun update(year: Int, month: Int, dayOfMonth: Int, hourOfDay: Int, minute: Int, second: Int) {
        // Kotlin's indexed assignment calls Calendar.set(year, month, date, hour, minute, second);
        // month is zero-based.
        mCalendar[year, month, dayOfMonth, hourOfDay, minute] = second
        // That set call keeps the old milliseconds, which would otherwise carry over from
        // getInstance, so equal arguments would not give equal instants.
        mCalendar[Calendar.MILLISECOND] = 0
    }
}
