/*
 * Logs a tips-update failure at error level, with the throwable's full stack trace as text.
 */
package com.galmetia.smartwheel.ui

import android.util.Log
import com.galmetia.smartwheel.log.L

internal object InitialTipsErrorHandler : (Throwable) -> Unit {

    override fun invoke(throwable: Throwable) {
        L.e("MainPage", "updateTips > onError while updateInstructions, reason = ${Log.getStackTraceString(throwable)}")
    }

}
