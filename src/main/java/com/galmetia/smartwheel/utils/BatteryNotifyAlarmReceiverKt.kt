/*
 * Constants for the battery reminder's intent category, period and request code.
 */
@file:JvmName("BatteryNotifyAlarmReceiverKt")

package com.galmetia.smartwheel.utils

const val BATTERY_NOTIFY_CATEGORY = "battery_notify"
const val NOTIFY_PERIOD_DAYS = 30
const val BATTERY_REQUEST_CODE = 1
