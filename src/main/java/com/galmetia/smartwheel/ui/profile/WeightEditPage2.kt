/*
 * Runs a screen where the user picks a whole-number body weight from a RecyclerView picker and
 * saves it to the stored user profile. The picker lists 0–200 when Config.isMetricUnit is true and
 * 0–450 otherwise, and the position of an item equals the number it shows. onViewCreated must call
 * initMainPicker before initWeight, because initWeight scrolls the list that initMainPicker sets
 * up. The layout manager's selection callback sets mainNumber and updates the Save button. onClick
 * needs a network, converts mainNumber back to kg, writes the profile and sync flag, and then
 * navigates according to args.buttonState.
 */
package com.galmetia.smartwheel.ui.profile

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.navigation.Navigation
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.RecyclerView

import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.RootActivity
import com.galmetia.smartwheel.controller.picker.PickerAdapter
import com.galmetia.smartwheel.controller.picker.PickerLayoutManager
import com.galmetia.smartwheel.helper.AnalyticManager
import com.galmetia.smartwheel.helper.DialogHelper
import com.galmetia.smartwheel.helper.navigateSafe
import com.galmetia.smartwheel.helper.NetworkHelper
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.ui.ScreenUtils
import com.galmetia.smartwheel.ui.control.Page
import com.galmetia.smartwheel.ui.control.TitleBar
import com.galmetia.smartwheel.ui.theme.AppTheme
import com.galmetia.smartwheel.utils.kgToLb
import com.galmetia.smartwheel.utils.lbToKg

class WeightEditPage2 : Page(), View.OnClickListener {
    private lateinit var mainAdapter: PickerAdapter

    private var tempWeight: Float = 0.0f
    /**
     * The selected picker value in the current unit, not always kg. It stays 0 until the first
     * selection callback, and while it is 0 Save stays disabled.
     */
    private var mainNumber: Int = 0
    private val args: WeightEditPageArgs by navArgs()
    /**
     * The list is built from the range, so index i holds the string of i. onItemSelected and
     * initWeight both depend on position and value being equal.
     */
    private val listKg = ArrayList<String>((0..200).map { it.toString() })
    private val listLbs = ArrayList<String>((0..450).map { it.toString() })

    companion object {
        const val TAG = "WeightEditPage"
    }

    private fun initMainPicker() {
        val accountLayoutManager: PickerLayoutManager
        context?.let { ctx ->
            val linePadding = (ScreenUtils.getScreenWidth(ctx) /2 ) - ScreenUtils.dpToPx(ctx, 40)
            requireView().findViewById<RecyclerView>(R.id.mainNumberPicker)
                    .setPadding(linePadding, 0, linePadding, 0)

            mainAdapter = PickerAdapter()

            /* init main picker */
            this.requireView().findViewById<RecyclerView>(R.id.mainNumberPicker).apply {
                accountLayoutManager = PickerLayoutManager(ctx)
                val data = if (Config.isMetricUnit) listKg else listLbs
                mainAdapter.setData(data)
                // A tap only scrolls the tapped item's layout position into place. mainNumber
                // changes later, when the layout manager reports the selection.
                mainAdapter.callback = object : PickerAdapter.Callback {
                    override fun onItemClicked(view: View) {
                        requireView().findViewById<RecyclerView>(R.id.mainNumberPicker)
                            .smoothScrollToPosition(
                                requireView().findViewById<RecyclerView>(R.id.mainNumberPicker)
                                    .getChildLayoutPosition(
                                        view
                                    )
                            )
                    }
                }
                adapter = mainAdapter
                layoutManager = accountLayoutManager
            }

            accountLayoutManager.setCallback(object : PickerLayoutManager.OnItemSelectedListener {
                override fun onItemSelected(layoutPosition: Int) {
                    L.d(TAG, "onItemSelected > $layoutPosition")
                    // The value is parsed from the adapter's string at that position, so a
                    // position outside the data list would throw.
                    mainNumber = (mainAdapter.data[layoutPosition]).toInt()
                    mainAdapter.setSelectedPosition(layoutPosition)
                    updateInputStatus()
                }
            })
        }
    }

    private fun initWeight() {
        val userProfile = Config.getUserProfile()
        // No profile, or a stored weight of 0, falls back to 75 kg. tempWeight stays in kg and is
        // saved as it is in onClick when the picked number is unchanged.
        tempWeight = if (userProfile != null && userProfile.weight != 0.0f) userProfile.weight else 75.0f
        // The stored kg value is truncated, not rounded. In pound mode it is first converted with
        // kgToLb, so a fraction is dropped after the conversion.
        val weight = if(Config.isMetricUnit) tempWeight.toInt() else kgToLb(tempWeight).toInt()
        L.d(TAG, "initWeight > weight = $weight")
        requireView().findViewById<RecyclerView>(R.id.mainNumberPicker)
            .apply {
                // The picker jumps to the weight's position at once, and 200 ms later
                // smooth-scrolls to the same position through the page's handler.
                scrollToPosition(weight)
                this@WeightEditPage2.handler.postDelayed({
                    // The page may already be gone when this runs
                    this@WeightEditPage2.view?.findViewById<RecyclerView>(R.id.mainNumberPicker)
                        ?.smoothScrollToPosition(weight)
                }, 200)
            }

        if(Config.isMetricUnit)
            requireView().findViewById<TextView>(R.id.profileMainUnit)?.text = getString(R.string.profile_kg)
        else
            requireView().findViewById<TextView>(R.id.profileMainUnit)?.text = getString(R.string.profile_pounds)
    }

    /**
     * The no-argument Handler uses the Looper of the thread that creates the page. Here it serves
     * only the delayed scroll in initWeight.
     */
    val handler: Handler = Handler()

    /**
     * Save is enabled only when the picked value is at least 10 kg. In pound mode, 22 lb is about
     * 9.98 kg and stays disabled, while 23 lb is about 10.43 kg and is enabled.
     */
    private fun updateInputStatus() {
        L.d(TAG, "updateInputStatus > mainNumber: $mainNumber")
        if (mainNumber == 0) {
            requireView().findViewById<TextView>(R.id.button_save)?.alpha = 0.25f
            requireView().findViewById<TextView>(R.id.button_save)?.isEnabled = false
        } else {
            // Under 10 kg, in either unit, Save stays disabled as well.
            if((if(Config.isMetricUnit) mainNumber.toFloat() else lbToKg(mainNumber.toFloat())) < 10 ){
                requireView().findViewById<TextView>(R.id.button_save)?.alpha = 0.25f
                requireView().findViewById<TextView>(R.id.button_save)?.isEnabled = false
            }
            else {
                requireView().findViewById<TextView>(R.id.button_save)?.alpha = 1f
                requireView().findViewById<TextView>(R.id.button_save)?.isEnabled = true
            }
        }
    }

    /**
     * Back navigates up without saving anything. It returns true, and it is registered only when
     * buttonState is not 2.
     */
    private val mHomeListener = object : TitleBar.HomeListener {
        override fun onHomeClick(v: View?): Boolean {
            view?.let { Navigation.findNavController(it).navigateUp() }
            return true
        }
    }

    override fun onClick(v: View) {
        // Without a network the method shows a dialog and returns before the profile or sync flag
        // is touched.
        if(!NetworkHelper.isNetworkAvailable()) {
            activity?.let {
                DialogHelper.showNoDataConnectionDialog(it, getString(R.string.general_error_dialog_title))
            }
            return
        }

        val profile = Config.getUserProfile()
        // This is the Float value read before the assignment below, so the comparison at the sync
        // flag still sees the old weight even if the same profile object is returned again.
        val storedWeight = profile?.weight
        profile?.let { userProfile ->
            val clickedWeight = mainNumber.toFloat()

            val initialNumber = (if (Config.isMetricUnit) tempWeight else kgToLb(tempWeight)).toInt()
            // Example: a stored 75.4 kg in pound mode gives initialNumber 166. If 166 is still
            // picked, 75.4 is kept instead of being rounded by a conversion round trip. Picking
            // 170 stores lbToKg(170).
            userProfile.weight = if (mainNumber == initialNumber) tempWeight
                else if (Config.isMetricUnit) clickedWeight else lbToKg(clickedWeight)
        }

        Config.setUserProfile(profile)
        // Marks a sync only when the saved weight differs from the stored one. A sync
        // already pending is kept and never cleared here.
        Config.setProfileSyncNeeded(storedWeight != Config.getUserProfile()?.weight || Config.isProfileSyncNeeded())

        view?.let {
            // buttonState 1 returns to the previous screen. Any other value goes forward to height
            // editing, which receives buttonState 2.
            if (args.buttonState == 1) {
                Navigation.findNavController(it).navigateUp()
            } else {
                val action = WeightEditPageDirections.actionWeightEditToHeightEdit(
                    getString(R.string.profile_height_title),
                    getString(R.string.general_next_btn),
                    2
                )
                val navController = Navigation.findNavController(it)
                navController.navigateSafe(action)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        TitleBar.inst()?.also {
            // With buttonState 2 the title bar has no back button and no home listener, so the
            // user can only move on through Save.
            if (args.buttonState == 2) {
                it.setTitle(args.title, AppTheme.LIGHT)
            } else {
                it.setTitle(args.title, AppTheme.LIGHT, TitleBar.HomeButton.BACK)
                it.registerHomeListener(mHomeListener)
            }
            it.setDividerVisibility(true)
            it.show()
        }

        return inflater.inflate(R.layout.page_body_data_edit_2, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // This unregisters the listener that onCreateView may have registered, so a title bar that
        // outlives this view does not keep calling mHomeListener.
        TitleBar.inst()?.unregisterHomeListener(mHomeListener)
    }

    override fun onResume() {
        super.onResume()
        Config.setFromEOToWeightHeight(false)

        // Refreshes the Save button from the current mainNumber each time the page resumes.
        updateInputStatus()
        (activity as RootActivity).changeStatusBarUIColor(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        AnalyticManager.sendScreen(requireActivity(), "weight")

        // initMainPicker must run first, because initWeight scrolls the RecyclerView and expects
        // its adapter and layout manager to be set.
        initMainPicker()
        initWeight()

        // The Save label comes from the navigation argument, and this page itself handles the
        // click in onClick.
        requireView().findViewById<TextView>(R.id.button_save)?.text = args.buttonText
        requireView().findViewById<TextView>(R.id.button_save)?.setOnClickListener(this)
    }
}
