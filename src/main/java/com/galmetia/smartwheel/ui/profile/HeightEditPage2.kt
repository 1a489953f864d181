/*
 * Lets the user pick a height on scrolling number wheels and saves it in centimetres to the stored
 * user profile. In metric mode one wheel lists 100–299 cm. In imperial mode the main wheel lists
 * inches 0–11, and a second wheel lists feet 0–7 and is made visible. Each wheel's selection
 * callback writes mainNumber or subNumber and calls updateInputStatus, which enables the save
 * button only when the implied height is at least 100 cm. onViewCreated builds both pickers before
 * initHeight scrolls them to the starting height; onClick then writes the profile, flags a sync if
 * the height changed, and navigates away.
 */
package com.galmetia.smartwheel.ui.profile

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.navigation.Navigation
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.RecyclerView

import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.RootActivity
import com.galmetia.smartwheel.controller.picker.PickerAdapter
import com.galmetia.smartwheel.controller.picker.PickerLayoutManager
import com.galmetia.smartwheel.helper.AnalyticManager
import com.galmetia.smartwheel.helper.DialogHelper
import com.galmetia.smartwheel.helper.NetworkHelper
import com.galmetia.smartwheel.helper.navigateSafe
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.ui.ScreenUtils
import com.galmetia.smartwheel.ui.control.FlatButton
import com.galmetia.smartwheel.ui.control.Page
import com.galmetia.smartwheel.ui.control.TitleBar
import com.galmetia.smartwheel.ui.theme.AppTheme
import com.galmetia.smartwheel.utils.ftToCm

import kotlin.math.round as rint

class HeightEditPage2 : Page(), View.OnClickListener {

    /**
     * These are the wheel labels; the picker callbacks parse the selected label back with toInt,
     * so every entry must be a plain integer string.
     */
    private val listCm = ArrayList<String>()
    private val listFt = ArrayList<String>()
    private val listInch = ArrayList<String>()

    /**
     * mainNumber holds centimetres in metric mode and inches in imperial mode; subNumber holds
     * feet and is read only in imperial mode. Both stay 0 until a wheel reports a selection.
     */
    private var mainNumber: Int = 0
    private var subNumber: Int = 0

    private val args: HeightEditPageArgs by navArgs()
    /**
     * Runs the delayed scrolls posted by initHeight; onDestroyView clears its queue so they do not
     * reach a destroyed view.
     */
    val handler = Handler()

    companion object {
        const val TAG: String = "HeightEditPage2"
    }

    /**
     * In the cm list the index is the value minus 100, so index 70 is 170 cm; in the feet and inch
     * lists the index equals the value, and initHeight relies on both when it computes scroll
     * positions.
     */
    init {
        for (i in 100..299) listCm.add(i.toString())
        for (i in 0..7) listFt.add(i.toString())
        for (i in 0..11) listInch.add(i.toString())
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        TitleBar.inst()?.let {
            it.setTitle(args.title, AppTheme.LIGHT, TitleBar.HomeButton.BACK)
            it.registerHomeListener(mHomeListener)
            it.setDividerVisibility(true)
            it.show()
        }

        return inflater.inflate(R.layout.page_body_data_edit_2, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregisters so the title bar stops calling back into this page once its view is gone.
        TitleBar.inst()?.unregisterHomeListener(mHomeListener)
        handler.removeCallbacksAndMessages(null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        AnalyticManager.sendScreen(requireActivity(), "height")
        // The order matters: adapters and layout managers must be in place before initHeight
        // scrolls, and initHeight is what reveals the sub picker in imperial mode.
        initMainPicker()
        initSubPicker()
        initHeight()

        requireView().findViewById<FlatButton>(R.id.button_save)?.text = args.buttonText
        requireView().findViewById<FlatButton>(R.id.button_save)?.setOnClickListener(this)
    }

    private fun initMainPicker() {
        context?.run {
            // The side padding is half the screen width minus 40 dp, so the first and last items
            // can reach the centre. For example, on a 1080 px wide screen where 40 dp is 120 px,
            // each side gets 420 px.
            val itemPadding = ScreenUtils.getScreenWidth(context!!) / 2 - ScreenUtils.dpToPx(context!!, 40)
            requireView().findViewById<RecyclerView>(R.id.mainNumberPicker).setPadding(itemPadding, 0, itemPadding, 0)
            val mAdapter = PickerAdapter()
            val mRecyclerView = requireView().findViewById<RecyclerView>(R.id.mainNumberPicker)
            // The same wheel shows centimetres or inches depending on Config.isMetricUnit;
            // initHeight sets the matching unit label.
            mAdapter.setData(if (Config.isMetricUnit) listCm else listInch)
            mAdapter.callback = object : PickerAdapter.Callback {
                override fun onItemClicked(view: View) {
                    // Tapping an item scrolls that item's layout position into place on the wheel.
                    requireView().findViewById<RecyclerView>(R.id.mainNumberPicker).smoothScrollToPosition(requireView().findViewById<RecyclerView>(R.id.mainNumberPicker).getChildLayoutPosition(view))
                }
            }
            mRecyclerView.adapter = mAdapter
            requireView().findViewById<RecyclerView>(R.id.mainNumberPicker).layoutManager = PickerLayoutManager(context!!).apply {
                setCallback(object : PickerLayoutManager.OnItemSelectedListener {
                    override fun onItemSelected(layoutPosition: Int) {
                        L.d(TAG, "onItemSelected > $layoutPosition")
                        // Takes the value from the label rather than from the position, which
                        // keeps it correct for the cm list offset by 100.
                        mainNumber = mAdapter.data[layoutPosition].toInt()
                        mAdapter.setSelectedPosition(layoutPosition)
                        updateInputStatus()
                    }
                })
            }
        }
    }


    private fun initSubPicker() {
        context?.run {
            val itemPadding = ScreenUtils.getScreenWidth(context!!) / 2 - ScreenUtils.dpToPx(context!!, 40)
            requireView().findViewById<RecyclerView>(R.id.subNumberPicker).setPadding(itemPadding, 0, itemPadding, 0)
            // Feet always go on the sub wheel; the wheel stays hidden unless initHeight runs in
            // imperial mode.
            val mAdapter = PickerAdapter(true)
            mAdapter.setData(listFt)
            val mRecyclerView = requireView().findViewById<RecyclerView>(R.id.subNumberPicker)
            mAdapter.callback = object : PickerAdapter.Callback {
                override fun onItemClicked(view: View) {
                    requireView().findViewById<RecyclerView>(R.id.subNumberPicker).smoothScrollToPosition(requireView().findViewById<RecyclerView>(R.id.subNumberPicker).getChildLayoutPosition(view))
                }
            }
            mRecyclerView.adapter = mAdapter
            requireView().findViewById<RecyclerView>(R.id.subNumberPicker).layoutManager = PickerLayoutManager(context!!).apply {
                setCallback(object : PickerLayoutManager.OnItemSelectedListener {
                    override fun onItemSelected(layoutPosition: Int) {
                        // Holds feet; a value of 0 keeps the save button disabled in imperial
                        // mode.
                        subNumber = mAdapter.data[layoutPosition].toInt()
                        mAdapter.setSelectedPosition(layoutPosition)
                        updateInputStatus()
                    }
                })
            }
        }
    }


    private fun initHeight(){
        // Height is stored in centimetres; a missing profile or a stored height of 0 falls back to
        // 170 cm.
        val myHeight = Config.userProfile?.run { if (height != 0f) height else 170f } ?: 170f
        if (Config.isMetricUnit) {
            val heightInt: Int = myHeight.toInt()

            L.d("WeightEditPage", "initHeight > height = $heightInt")
            // Jumps to the position at once, then smooth-scrolls to it again after 200 ms; for
            // example, 170 cm is position 70. A stored height outside 100–299 gives a position
            // outside the list.
            requireView().findViewById<RecyclerView>(R.id.mainNumberPicker).scrollToPosition(heightInt - 100)

            handler.postDelayed({
                requireView().findViewById<RecyclerView>(R.id.mainNumberPicker).smoothScrollToPosition(heightInt - 100)
            }, 200)

            requireView().findViewById<FlatButton>(R.id.profileMainUnit)?.run {
                text = getString(R.string.profile_cm)
            }

        } else {
            // init Feet picker

            requireView().findViewById<RecyclerView>(R.id.subNumberPicker)?.run {
                visibility = View.VISIBLE
            }
            requireView().findViewById<FlatButton>(R.id.profileSubUnit)?.run {
                visibility = View.VISIBLE
            }

            // Converts centimetres to total inches rounded to the nearest inch, then splits them.
            // For example, 170 / 2.54 = 66.93, which rounds to 67 in, or 5 ft 7 in. Because these
            // lists start at 0, positions equal values.
            val heightInt:Int = rint(myHeight / 2.54f).toInt()

            val feetInt:Int = heightInt / 12
            val inchInt:Int = heightInt % 12

            handler.postDelayed({
                requireView().findViewById<RecyclerView>(R.id.mainNumberPicker).smoothScrollToPosition(inchInt)
                requireView().findViewById<RecyclerView>(R.id.subNumberPicker).smoothScrollToPosition(feetInt)
            }, 200)

            requireView().findViewById<FlatButton>(R.id.profileMainUnit)?.run {
                text = getString(R.string.profile_inches)
            }

            requireView().findViewById<FlatButton>(R.id.profileSubUnit)?.run {
                text = getString(R.string.profile_feet)
            }
        }
    }

    /**
     * Turns the current selections into centimetres and enables save only for 100 or more;
     * otherwise the button is dimmed to 25% opacity and disabled. In imperial mode a feet value of
     * 0 returns early, so 0 ft 11 in never enables saving.
     */
    fun updateInputStatus() {
        L.d(TAG, "updateInputStatus > main: $mainNumber, sub: $subNumber");
        val r: Int =
                if (Config.isMetricUnit) {
                    if (mainNumber == 0) {
                        requireView().findViewById<FlatButton>(R.id.button_save)?.run { alpha = 0.25f }
                        requireView().findViewById<FlatButton>(R.id.button_save)?.run { isEnabled = false }
                        return
                    } else
                        mainNumber
                } else {
                    if (subNumber == 0) {
                        requireView().findViewById<FlatButton>(R.id.button_save)?.run { alpha = 0.25f }
                        requireView().findViewById<FlatButton>(R.id.button_save)?.run { isEnabled = false }
                        return
                    } else
                        rint(ftToCm(subNumber, mainNumber)).toInt()
                }
        // In metric mode mainNumber comes from the 100–299 list, so this check only matters for
        // the converted imperial total.
        if (r < 100) {
            requireView().findViewById<FlatButton>(R.id.button_save)?.run { alpha = 0.25f }
            requireView().findViewById<FlatButton>(R.id.button_save)?.run { isEnabled = false }
            return
        }

        requireView().findViewById<FlatButton>(R.id.button_save)?.run { alpha = 1f }
        requireView().findViewById<FlatButton>(R.id.button_save)?.run { isEnabled = true }
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the save button on every resume; before any wheel selection both numbers are
        // 0, so the button starts disabled.
        updateInputStatus()
        (activity as RootActivity).changeStatusBarUIColor(true)
    }

    override fun onClick(v: View?) {

        // Saving requires a network connection; without one, a dialog is shown and nothing is
        // stored.
        if (!NetworkHelper.isNetworkAvailable()){
            activity?.let {
                DialogHelper.showNoDataConnectionDialog(it, getString(R.string.general_error_dialog_title))
            }
            return
        }

        requireView().findViewById<RecyclerView>(R.id.mainNumberPicker).smoothScrollToPosition(3)
        requireView().findViewById<RecyclerView>(R.id.subNumberPicker).smoothScrollToPosition(7)

        val userProfile = Config.userProfile
        // The old height is captured before the write so a change can be detected afterwards.
        val storedHeight = userProfile?.height
        userProfile?.run {
            // Metric stores the cm value directly; imperial converts feet and inches to cm and
            // rounds the result. A null profile leaves nothing changed.
            height = if (Config.isMetricUnit) mainNumber.toFloat() else rint(ftToCm(subNumber, mainNumber))
        }
        Config.userProfile = userProfile
        // The sync flag is only raised here, never cleared, so an earlier pending sync survives a
        // save that leaves the height unchanged.
        Config.isProfileSyncNeeded = storedHeight != Config.userProfile?.height || Config.isProfileSyncNeeded

        view?.let {
            // A buttonState of 1 returns to the previous screen; any other value takes the action
            // to the root destination.
            if (args.buttonState == 1) {
                Navigation.findNavController(it).navigateUp()
            } else {
                Navigation.findNavController(it).navigateSafe(HeightEditPageDirections.actionHeightEditToRoot())
            }
        }
    }

    private val mHomeListener = object : TitleBar.HomeListener {
        // Navigates up and returns true to report the home click as handled.
        override fun onHomeClick(v: View?): Boolean {
            view?.let {
                Navigation.findNavController(it).navigateUp()
            }
            return true
        }
    }
}
