/*
 * Logs an info line when the tips update completes.
 */
package com.galmetia.smartwheel.ui

import com.galmetia.smartwheel.log.L

internal object InitialTipsComplete : () -> Unit {

    override fun invoke() {
        L.i("MainPage", "updateTips > onComplete")
    }

}
