package com.galmetia.smartwheel.data.entities

import android.net.Uri

import com.airbnb.mvrx.MvRxState
import com.galmetia.smartwheel.data.enums.FLogState

/**
 * [logState] state of the log report
 * [isBleConnected] whether bluetooth is connected
 * [currentIndex] index of the selected item
 * [attachmentList] the uris of the attachments
 */

data class ReportState(
    val logState: FLogState = FLogState.INITIAL,
    val isBleConnected: Boolean = false,
    val currentIndex : Int = 0,
    val attachmentList: ArrayList<Uri> = arrayListOf()
): MvRxState {
}
