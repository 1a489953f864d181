/*
 * The screen shown when setup finishes offers a tutorial or the main flow. `onCreateView`
 * configures the shared title bar before inflating the layout. `onViewCreated` then fills in the
 * description text and wires each of the two buttons to its own navigation action.
 */
package com.galmetia.smartwheel.ui.oobe

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.navigation.Navigation
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.helper.navigateSafe
import com.galmetia.smartwheel.ui.control.FlatButton
import com.galmetia.smartwheel.ui.control.Page
import com.galmetia.smartwheel.ui.control.TitleBar
import com.galmetia.smartwheel.ui.theme.AppTheme

class OobeCompletePage : Page() {

    companion object {
        const val TAG = "OobeCompletePage"
        fun newInstance() = OobeCompletePage()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // `TitleBar.inst()` can return null. In that case the title setup is skipped and the
        // layout is still inflated.
        TitleBar.inst()?.let { titleBar ->
            titleBar.setTitle(getString(R.string.pairing_title), AppTheme.LIGHT)
            titleBar.setDividerVisibility(false)
            titleBar.show()
        }
        return inflater.inflate(R.layout.page_oobe_complete, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The description text is assigned from a string resource in code, replacing whatever the
        // layout declares.
        requireView().findViewById<TextView>(R.id.activated_description).text = getString(R.string.activate_msg)
        requireView().findViewById<FlatButton>(R.id.activated_tutorial).setOnClickListener {
            val action = OobeCompletePageDirections.actionOobeCompleteToOobeTutorial()
            Navigation.findNavController(view).navigateSafe(action)
        }
        // This button uses a separate action that targets the root rather than the tutorial.
        requireView().findViewById<FlatButton>(R.id.activated_lets_roll).setOnClickListener {
            val action = OobeCompletePageDirections.actionOobeCompleteToRoot()
            Navigation.findNavController(view).navigateSafe(action)
        }
    }
}
