/*
 * Shared click handler: it finds the navigation controller that owns the clicked view and goes to
 * the pairing introduction through navigateSafe.
 */
package com.galmetia.smartwheel.ui

import android.view.View
import androidx.navigation.Navigation
import com.galmetia.smartwheel.helper.navigateSafe

internal object NotPairedClickListener : View.OnClickListener {

    override fun onClick(v: View) {
        Navigation
            .findNavController(v)
            .navigateSafe(MainPageDirections.actionMainToPairingIntro())
    }

}
