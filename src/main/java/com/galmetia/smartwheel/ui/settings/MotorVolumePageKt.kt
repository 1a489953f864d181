/*
 * Log tag for MotorVolumePage; MeasureUnitPage's companion TAG shadows it there.
 */
package com.galmetia.smartwheel.ui.settings

const val TAG = "MotorVolumePage"
