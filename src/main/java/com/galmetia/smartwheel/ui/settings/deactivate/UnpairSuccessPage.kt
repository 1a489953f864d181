/*
 * Shows the unpair result under a light title bar with HomeButton.NONE. The confirm button and the
 * home action both navigate with actionUnpairSuccessToMain through navigateSafe.
 */
package com.galmetia.smartwheel.ui.settings.deactivate

import android.os.Bundle
import android.view.View
import androidx.navigation.Navigation
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.data.entities.TitleBarInfo
import com.galmetia.smartwheel.helper.navigateSafe
import com.galmetia.smartwheel.ui.TitleBarPage
import com.galmetia.smartwheel.ui.control.FlatButton
import com.galmetia.smartwheel.ui.control.TitleBar
import com.galmetia.smartwheel.ui.theme.AppTheme

/**
 * Shown once the wheel is unpaired. The only way on is to the main page; back goes there too,
 * never to the unpair pages.
 */
class UnpairSuccessPage : TitleBarPage() {

    override fun layoutResId(): Int = R.layout.page_unpair_success

    override fun setupTitleBar() = TitleBarInfo(R.string.settings_wheel_info_deactivate, AppTheme.LIGHT, TitleBar.HomeButton.NONE)

    override fun onHomeClicked(v: View) {
        // Uses the same action as the button, so both exits reach the main page the same way.
        Navigation.findNavController(v).navigateSafe(UnpairSuccessPageDirections.actionUnpairSuccessToMain())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If the layout has no btn_unpair_success, no listener is set and only the home action can
        // move on.
        view.findViewById<FlatButton>(R.id.btn_unpair_success)?.setOnClickListener {
            Navigation.findNavController(it).navigateSafe(UnpairSuccessPageDirections.actionUnpairSuccessToMain())
        }
    }
}
