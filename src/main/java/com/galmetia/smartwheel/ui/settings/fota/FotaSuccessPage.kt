/*
 * The closing screen after a successful firmware update. It clears Config.showFotaSuccess as soon
 * as its view is created. Its one button disconnects through SwxServBinder and then navigates up.
 * With no home button in the title bar, that button is the screen's only exit.
 */
package com.galmetia.smartwheel.ui.settings.fota

import android.os.Bundle
import android.view.View
import androidx.navigation.Navigation
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.data.entities.TitleBarInfo
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.service.SwxServBinder
import com.galmetia.smartwheel.ui.TitleBarPage
import com.galmetia.smartwheel.ui.control.FlatButton
import com.galmetia.smartwheel.ui.control.TitleBar
import com.galmetia.smartwheel.ui.theme.AppTheme

class FotaSuccessPage : TitleBarPage() {

    override fun layoutResId(): Int {
        return R.layout.page_fota_success
    }

    override fun setupTitleBar() = TitleBarInfo(appTheme = AppTheme.LIGHT, homeButton = TitleBar.HomeButton.NONE)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The flag is cleared when the view is created, not when the button is pressed.
        Config.showFotaSuccess = false
        // The safe call means a layout without this button gets no listener and throws nothing.
        view.findViewById<FlatButton>(R.id.btn_fota_update)?.setOnClickListener {
            // The service disconnect happens before leaving the screen.
            SwxServBinder.doDisconnect()
            Navigation.findNavController(it).navigateUp()
        }
    }

}
