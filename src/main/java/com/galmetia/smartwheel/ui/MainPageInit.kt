package com.galmetia.smartwheel.ui

import com.galmetia.smartwheel.service.SwxServBinder

internal object MainPageInit : Runnable {

    override fun run() {
        // The value is discarded. Only the read of ecuState matters here.
        SwxServBinder.ecuState
    }

}
