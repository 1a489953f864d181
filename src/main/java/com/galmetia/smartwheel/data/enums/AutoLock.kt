/*
 * Maps auto-lock choices to minutes for settings and to seconds sent to the vehicle. Lookup by
 * name or by minutes falls back to NEVER.
 */
package com.galmetia.smartwheel.data.enums

import android.util.Log

enum class AutoLock(
  val index: Int, // 為了設定使用
  val minute: Int, // 為了設定使用
  val secondToHub: Int, // 要傳給車子的資訊
  val paramValue: String
) {

  NEVER(0, -1, 0, "Never"),
  FIVE_MINUTES(1, 5, 300, "5min"),
  TEN_MINUTES(2, 10, 600, "10min"),
  FIFTEEN_MINUTES(3, 15, 900, "15min")
  ;

  companion object {

    private const val TAG = "AutoLock"

    @JvmStatic
    fun fromString(value: String): AutoLock {
      return try {
        valueOf(value)
      } catch (e: IllegalArgumentException) {
        Log.d(TAG, "INVALID AutoLock value: $value | $e")
        NEVER
      }
    }

    /**
     * Matches on minute, not secondToHub. For example, 10 gives TEN_MINUTES, while 7 or 600 gives
     * NEVER.
     */
    @JvmStatic
    fun fromTime(value: Int): AutoLock {
      return enumValues<AutoLock>().firstOrNull { it.minute.equals(value) } ?: NEVER
    }
  }
}
