/*
 * Kotlin extensions shared by the helpers: typed JSON parsing through JsonUtils, a log tag taken
 * from the receiver's class, and NavController navigation that logs exceptions instead of letting
 * them escape.
 */
package com.galmetia.smartwheel.helper

import android.os.Bundle
import androidx.annotation.IdRes
import androidx.navigation.NavController
import androidx.navigation.NavDirections
import androidx.navigation.NavOptions
import androidx.navigation.Navigator
import com.galmetia.smartwheel.log.L

/**
 * Calls JsonUtils.deserialize rather than JsonUtils.fromJson, so malformed JSON throws instead of
 * yielding null.
 */
inline fun <reified T: Any> String.fromJson(): T = JsonUtils.deserialize(this, T::class.java)

val Any.DEFAULT_TAG: String
    get() {
        // Anonymous classes have an empty simple name, so they log under "Unknown".
        var tag = if (javaClass.simpleName.isNotEmpty()) this.javaClass.simpleName else "Unknown"
        // Log tags are kept to at most 23 characters
        if (tag.length > 23) {
            tag = tag.substring(0, 23)
        }
        return tag
    }

fun NavController.navigateSafe(direction: NavDirections) = try {
    navigate(direction)
} catch (ex: java.lang.Exception) {
    L.e(DEFAULT_TAG, "exception in navigateSafe: ${L.stackTrace(Thread.currentThread(), ex)}")
}

/**
 * If there is no current destination, or it lacks the action, nothing happens and nothing is
 * logged.
 */
fun NavController.navigateSafe(@IdRes resId: Int, args: Bundle? = null, navOptions: NavOptions? = null, navExtras: Navigator.Extras? = null) {
    try {
        // Only navigate when the current destination knows the action
        currentDestination?.getAction(resId)?.run { navigate(resId, args, navOptions, navExtras) }
    } catch (ex: java.lang.Exception) {
        L.e(DEFAULT_TAG, "exception in navigateSafe: ${L.stackTrace(Thread.currentThread(), ex)}")
    }
}
