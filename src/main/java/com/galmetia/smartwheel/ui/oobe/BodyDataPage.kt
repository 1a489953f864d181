/*
 * Shows the body-data collection consent screen: it sets a light title bar without a divider,
 * dismisses any open dialog, inflates the layout, loads the background image and wires two
 * buttons. Both buttons log the choice through AnalyticManager and leave for root through the same
 * action, and only the agree button calls EeyoBehavior.agreeCollectBodyData.
 */
package com.galmetia.smartwheel.ui.oobe

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.navigation.Navigation
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.helper.AnalyticManager
import com.galmetia.smartwheel.helper.DialogHelper
import com.galmetia.smartwheel.helper.GlideApp
import com.galmetia.smartwheel.helper.navigateSafe
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.model.EeyoBehavior
import com.galmetia.smartwheel.ui.control.FlatButton
import com.galmetia.smartwheel.ui.control.Page
import com.galmetia.smartwheel.ui.control.TitleBar
import com.galmetia.smartwheel.ui.theme.AppTheme

class BodyDataPage : Page() {

    companion object {
        const val TAG = "BodyDataPage"
        fun newInstance(): BodyDataPage = BodyDataPage()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // TitleBar.inst() may return null, and then the title bar setup is skipped while the page
        // still inflates.
        TitleBar.inst()?.apply {
            setTitle(this@BodyDataPage.getString(R.string.data_collection_title), AppTheme.LIGHT)
            setDividerVisibility(false)
            show()
        }

        DialogHelper.dismiss()

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.page_body_data, container, false)
    }

    override fun onResume() {
        super.onResume()
        L.d(TAG, "onResume")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        AnalyticManager.sendScreen(requireActivity(), "data_collection")

        // load background image
        GlideApp.with(view)
            .load(R.drawable.image_data_bg)
            .into(requireView().findViewById<ImageView>(R.id.background_image))

        // Agree path: records consent through EeyoBehavior and logs true before navigating to
        // root.
        requireView().findViewById<FlatButton>(R.id.button_agree)
            .setOnClickListener {
                EeyoBehavior.agreeCollectBodyData()
                AnalyticManager.logDataCollectionAgree(true)

                val action = BodyDataPageDirections.actionBodyDataToRoot()
                Navigation.findNavController(view).navigateSafe(action)
            }

        // Skip path: logs false and sets Config.agreedExperienceOptimization to true without
        // calling EeyoBehavior, then navigates to root.
        requireView().findViewById<FlatButton>(R.id.button_skip)
            .setOnClickListener {
                Config.agreedExperienceOptimization = true
                AnalyticManager.logDataCollectionAgree(false)

                val action = BodyDataPageDirections.actionBodyDataToRoot()
                Navigation.findNavController(view).navigateSafe(action)
            }
    }
}
