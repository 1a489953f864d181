/*
 * Lets the user pick a height with number pickers and saves it into the stored user profile. When
 * the view is created, initHeight seeds mainNumber and subNumber from the profile, the pickers are
 * set up from those fields, and the result text is drawn, so initHeight must run first. In metric
 * mode mainNumber holds centimetres; otherwise mainNumber is feet and subNumber is inches. Each
 * picker change updates the fields and the text and enables the save button. A save click converts
 * back to centimetres, writes Config.userProfile, raises the sync flag on a change and navigates
 * away.
 */
package com.galmetia.smartwheel.ui.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import androidx.navigation.Navigation
import androidx.navigation.fragment.navArgs
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.RootActivity
import com.galmetia.smartwheel.helper.AnalyticManager
import com.galmetia.smartwheel.helper.DialogHelper
import com.galmetia.smartwheel.helper.NetworkHelper
import com.galmetia.smartwheel.helper.navigateSafe
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.ui.control.FlatButton
import com.galmetia.smartwheel.ui.control.MultiFontTextView
import com.galmetia.smartwheel.ui.control.Page
import com.galmetia.smartwheel.ui.control.TitleBar
import com.galmetia.smartwheel.ui.theme.AppTheme
import com.galmetia.smartwheel.utils.ftToCm
import kotlin.math.round as rint

class HeightEditPage : Page(), View.OnClickListener {

    private val args: HeightEditPageArgs by navArgs()

    /**
     * Picker state shared by the listeners, the display and onClick: centimetres in metric mode,
     * otherwise feet.
     */
    private var mainNumber: Int = 0
    /**
     * Inches 0..11, used only outside metric mode; in metric mode it stays 0.
     */
    private var subNumber: Int = 0
    /**
     * Height in centimetres, used only to seed the pickers.
     */
    private var tempHeight: Float = 0.0f

    private val homeListener = object : TitleBar.HomeListener {
        override fun onHomeClick(v: View?): Boolean {
            // Get the view and navigate back to previous page
            view?.let {
                Navigation.findNavController(it).navigateUp()
            }
            return true
        }
    }

    /**
     * Falls back to the default when the profile is absent or its height is zero.
     */
    private fun initHeight() {
        val userProfile = Config.userProfile
        tempHeight = userProfile?.height?.takeIf { it != 0.0f }
                ?: 170.0f // 170cm is the default height value
        if (Config.isMetricUnit()){
            // toInt truncates, so a stored 170.6 cm shows as 170.
            mainNumber = (tempHeight).toInt()
        } else {
            // Whole inches are rounded once before splitting, so feet and inches agree: 170 cm /
            // 2.54 = 66.93, rounded to 67, which gives 5 ft and 7 in.
            mainNumber = (rint((tempHeight / 2.54f).toDouble())).toInt() / 12
            subNumber = (rint((tempHeight / 2.54f).toDouble())).toInt() % 12
        }
    }

    private fun initMainPicker() {
        val minMainHeight: Int
        val maxMainHeight: Int
        if (Config.isMetricUnit()){
            minMainHeight = MIN_HEIGHT_CM
            maxMainHeight = MAX_HEIGHT_CM
        } else {
            // Feet range for the imperial picker.
            minMainHeight = 3
            maxMainHeight = 9
        }

        requireView().findViewById<NumberPicker>(R.id.picker_main).apply {
            maxValue = maxMainHeight
            minValue = minMainHeight

            // Set after the range so the picker does not clamp the value into its default range.
            value = mainNumber
        }
        requireView().findViewById<NumberPicker>(R.id.picker_main).setOnValueChangedListener { picker, oldVal, newVal ->
            mainNumber = newVal
            updateHeightDisplay()
            updateInputStatus()
        }
    }

    private fun initSubPicker() {
        requireView().findViewById<NumberPicker>(R.id.picker_sub).apply {
            // Inches run 0..11; 12 inches would roll over into the next foot.
            maxValue = 11
            minValue = 0

            value = subNumber
        }
        requireView().findViewById<NumberPicker>(R.id.picker_sub).setOnValueChangedListener { picker, oldVal, newVal ->
            subNumber = newVal
            updateHeightDisplay()
            updateInputStatus()
        }
    }

    private fun updateHeightDisplay() {
        if (Config.isMetricUnit()){
            view?.findViewById<MultiFontTextView>(R.id.text_result)?.let {
                it.text = String.format("%d %s", mainNumber, getString(R.string.profile_cm))
            }
        } else {
            // Only the imperial branch makes the inches picker visible; metric mode leaves it as
            // the layout defines it.
            view?.findViewById<NumberPicker>(R.id.picker_sub)?.visibility = View.VISIBLE
            view?.findViewById<MultiFontTextView>(R.id.text_result)?.let {
                it.text = String.format("%d %s %d %s", mainNumber, getString(R.string.profile_feet),
                        subNumber, getString(R.string.profile_inches))
            }
        }
    }

    private fun updateInputStatus() {
        L.d(TAG, "updateInputStatus > main: $mainNumber, sub: $subNumber")

        // Enables the save button unconditionally; onResume calls this too, so the button is
        // enabled while the page is shown.
        view?.findViewById<FlatButton>(R.id.button_save)?.alpha = 1.0f
        view?.findViewById<FlatButton>(R.id.button_save)?.isEnabled = true
    }

    override fun onClick(v: View?) {
        // Without a network connection nothing is saved and the page stays open.
        if (!NetworkHelper.isNetworkAvailable()) {
            activity?.let {
                DialogHelper.showNoDataConnectionDialog(it, getString(R.string.general_error_dialog_title))
            }
            return
        }

        val userProfile = Config.userProfile
        // Captured before the profile is mutated so the change can be detected below; with no
        // profile both sides are null and the sync flag keeps its value.
        val storedHeight = userProfile?.height
        userProfile?.apply {
            height = if (Config.isMetricUnit()) {
                mainNumber.toFloat()
            } else {
                // The converted height is rounded to a whole number of centimetres.
                rint(ftToCm(mainNumber, subNumber).toDouble()).toFloat()
            }
        }
        // After this write-back, the sync flag is OR-ed with its old value, so an earlier pending
        // sync is never cleared here.
        Config.userProfile = userProfile

        // Set profile sync flag when value changed
        Config.isProfileSyncNeeded = (storedHeight != Config.userProfile?.height ||
                Config.isProfileSyncNeeded)

        view?.let {
            // A buttonState of 1 returns to the previous page; any other value jumps to the root
            // destination.
            if (args.buttonState == 1) {
                Navigation.findNavController(it).navigateUp()
            } else {
                Navigation.findNavController(it).navigateSafe(HeightEditPageDirections.actionHeightEditToRoot())
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        TitleBar.inst()?.let { tb ->
            tb.setTitle(args.title, AppTheme.LIGHT, TitleBar.HomeButton.BACK)
            // The title bar is reached through inst(), so this listener is removed again in
            // onDestroyView.
            tb.registerHomeListener(homeListener)
            tb.setDividerVisibility(true)
            tb.show()
        }

        val rootView = inflater.inflate(R.layout.page_body_data_edit, container, false)

        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        TitleBar.inst()?.unregisterHomeListener(homeListener)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the save button is enabled even before any picker is touched.
        updateInputStatus()
        (activity as RootActivity).changeStatusBarUIColor(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        AnalyticManager.sendScreen(requireActivity(), "height")

        // Order matters: the pickers and the result text read the fields that initHeight fills.
        initHeight()
        initMainPicker()
        initSubPicker()
        updateHeightDisplay()

        view.findViewById<FlatButton>(R.id.button_save)?.run {
            text = args.buttonText
            setOnClickListener(this@HeightEditPage)
        }
    }

    companion object {
        const val TAG = "HeightEditPage"
        const val MAX_HEIGHT_CM = 299
        const val MIN_HEIGHT_CM = 100
    }
}
