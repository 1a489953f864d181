package com.galmetia.smartwheel.ui

import com.galmetia.smartwheel.service.SwxServBinder

internal object MainPageInit : Runnable {

    override fun run() {
        // Asks the wheel for its ECU state (11001).
        SwxServBinder.getEcuState()
    }

}
