/*
 * Tag, request code and category that identify the charge reminder alarm.
 */
@file:JvmName("ChargeAlarmReceiverKt")

package com.galmetia.smartwheel.utils

const val TAG = "ChargeAlertReceiver"
const val CHARGE_REQUEST_CODE = 10
const val CHARGE_REMINDER_CATEGORY = "charge_reminder"
