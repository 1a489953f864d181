/*
 * Supplies the ride summary dialog callback; a confirm click runs no code.
 */
package com.galmetia.smartwheel.ui

import com.galmetia.smartwheel.helper.DialogHelper

internal class RideSummeryConfirmCallback : DialogHelper.RideSummeryCallback {

    override fun onConfirmClicked() {

    }

}
