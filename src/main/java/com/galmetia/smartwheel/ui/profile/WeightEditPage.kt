/*
 * Lets the user pick a body weight as a whole number in kilograms or pounds, following the unit
 * setting, and saves it to the stored user profile in kilograms. onViewCreated loads the starting
 * weight into tempWeight and mainNumber, then configures the picker. Each picker change updates
 * mainNumber, the result text and the save button. On save, onClick requires a network connection,
 * writes the weight and raises the profile-sync flag when the stored value changed. It then either
 * returns or moves on to height editing according to buttonState, which also decides in
 * onCreateView whether the title bar shows a back button.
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
import com.galmetia.smartwheel.helper.navigateSafe
import com.galmetia.smartwheel.helper.NetworkHelper
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.ui.control.FlatButton
import com.galmetia.smartwheel.ui.control.MultiFontTextView
import com.galmetia.smartwheel.ui.control.Page
import com.galmetia.smartwheel.ui.control.TitleBar
import com.galmetia.smartwheel.ui.theme.AppTheme
import com.galmetia.smartwheel.utils.kgToLb
import com.galmetia.smartwheel.utils.lbToKg

class WeightEditPage : Page(), View.OnClickListener {
  private val args: WeightEditPageArgs by navArgs()
  /**
   * Holds the picker value in the current display unit, not necessarily kilograms. tempWeight
   * below keeps the original float in kilograms.
   */
  private var mainNumber: Int = 0
  // 紀錄一開始的資料值以利判斷更新與否
  private var tempWeight = 0f

  private val mHomeListener = object : TitleBar.HomeListener {
    override fun onHomeClick(v: View?): Boolean {
      view?.let { Navigation.findNavController(it).navigateUp() }
      return true
    }
  }

  private fun initMainPicker() {
    with(requireView().findViewById<NumberPicker>(R.id.picker_main)) {
      // The float limits are truncated to Int, giving 20..200 in metric and 44..441 in pounds.
      maxValue = (if (Config.isMetricUnit()) MAX_WEIGHT_KG else MAX_WEIGHT_LBS).toInt()
      minValue = (if (Config.isMetricUnit()) MIN_WEIGHT_KG else MIN_WEIGHT_LBS).toInt()
      // Range is set before value because NumberPicker clamps the value to its current range.
      // mainNumber must already be filled by initWeight.
      value = mainNumber
    }

    requireView().findViewById<NumberPicker>(R.id.picker_main).setOnValueChangedListener { _, _, newVal ->
      mainNumber = newVal
      updateWeightDisplay()
      updateInputStatus()
    }
  }

  private fun initWeight() {
    val userProfile = Config.getUserProfile()
    // A missing profile and a zero weight both fall back to 75 kg. The stored weight is treated as
    // kilograms.
    tempWeight = if (userProfile != null) {
      if (userProfile.weight != 0f)
        userProfile.weight
      else 75f // 預設75
    } else {
      75f // 預設75
    }
    // toInt truncates, so a stored 72.5 kg starts the picker at 72.
    mainNumber = (if (Config.isMetricUnit()) tempWeight else kgToLb(tempWeight)).toInt()
  }

  private fun updateInputStatus() {
    L.d(TAG, "updateInputStatus > mainNumber: $mainNumber")

    val saveButton = requireView().findViewById<FlatButton>(R.id.button_save)
    // Re-enables the button on every picker change and on resume; mainNumber is only logged, not
    // checked.
    saveButton?.let { it.alpha = 1f }
    saveButton?.let { it.isEnabled = true }
  }

  private fun updateWeightDisplay() {
    requireView().findViewById<MultiFontTextView>(R.id.text_result)?.let {
      it.text = String.format(
          "%d %s", mainNumber, getString(if (Config.isMetricUnit()) R.string.profile_kg else R.string.profile_pounds)
      )
    }
  }

  override fun onClick(v: View) {
    // While offline nothing is saved; the dialog appears and the page stays open.
    if (!NetworkHelper.isNetworkAvailable()) {
      activity?.let { DialogHelper.showNoDataConnectionDialog(it, getString(R.string.general_error_dialog_title)) }
      return
    }

    val userProfile = Config.getUserProfile()
    val storedWeight = userProfile?.weight
    val weight = mainNumber.toFloat()
    // Recomputes the picker's starting value so an untouched picker can be recognized.
    val initialNumber = (if (Config.isMetricUnit()) tempWeight else kgToLb(tempWeight)).toInt()
    userProfile?.apply {
      // If the picker still shows its starting value, the original float is kept, so 72.5 kg is
      // not cut to 72 just by pressing save. Otherwise pounds are converted back to kilograms.
      this.weight = if (mainNumber == initialNumber) tempWeight
        else if (!Config.isMetricUnit()) lbToKg(weight) else weight
    }
    Config.setUserProfile(userProfile)

    // The flag is only raised here, never cleared. An unchanged weight keeps whatever value it
    // already had.
    Config.setProfileSyncNeeded(if (storedWeight != Config.getUserProfile()?.weight) {
      true
    } else {
      Config.isProfileSyncNeeded()
    })

    view?.let {
      // Any buttonState other than 1 continues to the height editor with state 2, so that page
      // also hides its back button.
      if (args.buttonState == 1) { // Return to the previous page
        Navigation.findNavController(it).navigateUp()
      } else { // Continue to height editing
        val title = getString(R.string.profile_height_title)
        val buttonText = getString(R.string.general_next_btn)
        val direction =
          WeightEditPageDirections.actionWeightEditToHeightEdit(title, buttonText, 2)
        val controller = Navigation.findNavController(it)
        controller.navigateSafe(direction)
      }
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    // Set up the title bar.
    TitleBar.inst()?.let { titleBar ->
      if (args.buttonState == 2) { // No back button
        // State 2 shows no back button and registers no home listener.
        titleBar.setTitle(args.title, AppTheme.LIGHT)
      } else {
        titleBar.setTitle(args.title, AppTheme.LIGHT, TitleBar.HomeButton.BACK)
        titleBar.registerHomeListener(mHomeListener)
      }

      titleBar.setDividerVisibility(true)
      titleBar.show()
    }

    return inflater.inflate(R.layout.page_body_data_edit, container, false)
  }

  override fun onDestroyView() {
    super.onDestroyView()
    TitleBar.inst()?.let {
      // Runs for every state, including state 2, which never registered the listener.
      it.unregisterHomeListener(mHomeListener)
    }
  }

  override fun onResume() {
    super.onResume()
    // Clears this flag each time the page comes to the foreground.
    Config.setFromEOToWeightHeight(false)

    updateInputStatus()

    (activity as RootActivity).changeStatusBarUIColor(true)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    AnalyticManager.sendScreen(requireActivity(), "weight")

    // Set up and assign values for NumberPickers
    initWeight()

    initMainPicker()

    updateWeightDisplay()

    // The save button's label comes from the navigation argument, so the same page reads
    // differently in each flow.
    requireView().findViewById<FlatButton>(R.id.button_save)?.text = args.buttonText
    requireView().findViewById<FlatButton>(R.id.button_save)?.setOnClickListener(this)
  }

  companion object {
    const val TAG = "WeightEditPage"

    /**
     * Weight limits in kilograms; the pound limits below are used when the metric unit is off.
     */
    const val MIN_WEIGHT_KG = 20f
    const val MAX_WEIGHT_KG = 200f

    const val MIN_WEIGHT_LBS = 44f
    const val MAX_WEIGHT_LBS = 441f
  }
}
