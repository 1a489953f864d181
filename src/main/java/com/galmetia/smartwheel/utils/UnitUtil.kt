/*
 * Holds unit-conversion constants and small top-level functions for weight, length, angle, and
 * wheel-based distance and speed. The wheel helpers scale by the fixed circumference from
 * circumferenceInMeter; the integer conversions round through doubleToInt, and the others return
 * the raw product or quotient.
 */
package com.galmetia.smartwheel.utils

/**
 * 圓周率
 */
const val PI = 3.141592

/**
 * 每kg重量之英磅數
 */
const val POUND_PER_KG = 2.2046225f

/**
 * 每英磅重量之公斤數
 */
const val KG_PER_POUND = 0.45359237f

/**
 * 每英哩長度之公里數
 */
const val KM_PER_MILE = 1.609344

/**
 * 每吋長度之公分數
 */
const val CM_PER_INCH = 2.54f

/**
 * 每公分長度之英吋數
 */
const val INCH_PER_CM = 0.3937

/**
 * 每公尺長度之英呎數
 */
const val FEET_PER_METER = 3.2808399

/**
 * 每英呎之公尺數
 */
const val METER_PER_FEET = 0.3048

/**
 * 每公尺之碼數
 */
const val YARD_PER_METER = 1.0936133

/**
 * 轉換弳度的係數
 */
const val TO_RADIAN = 0.017453292f

/**
 * double四捨五入轉int
 */
fun doubleToInt(d: Double): Int {
    // Adding 0.5 before truncating rounds halves up for non-negative values, so 2.5 gives 3;
    // truncation goes toward zero, so -2.6 gives -2.
    return (d + 0.5).toInt()
}

/**
 * 度數轉為弳度
 */
fun degreeToRadian(degree: Float): Float {
    return degree * TO_RADIAN
}

/**
 * 車輪周長 單位: 公尺
 */
fun circumferenceInMeter(): Double {
    return 2.136
}

fun getDistanceMeter(revolutions: Int): Int {
    // Truncates: 100 revolutions give 213.6, returned as 213.
    return (circumferenceInMeter() * revolutions).toInt()
}

/**
 * 速度單位km/hr
 */
fun getSpeed(rpm: Int): Int {
    // Meters per minute times 60 over 1000 gives km/h; 100 rpm gives 12.816, returned as 12.
    return (rpm * circumferenceInMeter() * 60 / 1000f).toInt()
}

/**
 * 計算時速(km/hr)
 */
fun getSpeedKPH(distanceMeter: Int, timeInSec: Int): Float {
    // Returning early on zero time avoids a division by zero.
    if (distanceMeter == 0 || timeInSec == 0) {
        return 0f
    }
    val distance = distanceMeter.toFloat() / 1000
    val time = timeInSec.toFloat() / 3600
    // 500 m in 60 s is 0.5 km over 1/60 h, giving 30 km/h.
    return distance / time
}

/**
 * 公斤轉磅
 */
fun kgToLb(kg: Float): Float {
    // Divides by KG_PER_POUND (0.45359237), so 45 kg gives about 99.2 lb.
    return kg / KG_PER_POUND
}

/**
 * 磅轉公斤
 */
fun lbToKg(lb: Float): Float {
    return lb * KG_PER_POUND
}

/**
 * 公分轉公尺
 *
 * @param cm
 * 公分
 * @return 公尺
 */
fun cmToMeter(cm: Int): Float {
    return cm * 0.01f
}

/**
 * 英吋轉公分
 */
fun inchToCm(inch: Double): Int {
    return doubleToInt(inch * CM_PER_INCH)
}

/**
 * 公分轉英吋
 */
fun cmToInch(cm: Int): Int {
    // 180 cm gives 70.866, rounded to 71 inches.
    return doubleToInt(cm * INCH_PER_CM)
}

/**
 * 英呎轉公尺
 */
fun feetToMeter(feet: Int): Int {
    return doubleToInt(feet * METER_PER_FEET)
}

/**
 * 公尺轉英呎
 */
fun meterToFeet(meter: Int): Int {
    return doubleToInt(meter * FEET_PER_METER)
}

/**
 * 英哩轉公里
 */
fun mileToKm(mile: Double): Double {
    return mile * KM_PER_MILE
}

/**
 * 公里轉英哩
 */
fun kmToMile(km: Double): Double {
    return km / KM_PER_MILE
}

/**
 * 將英呎與英吋換算為CM
 */
fun ftToCm(ft: Int, inch: Int): Float {
    // 5 ft 10 in is 70 inches, giving 177.8 cm.
    return ((12 * ft) + inch) * CM_PER_INCH
}
