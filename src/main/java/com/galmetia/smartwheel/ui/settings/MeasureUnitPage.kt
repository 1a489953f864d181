/*
 * Lets the user pick imperial or metric units from a two-row settings list and, when the
 * buttonState argument is non-zero, offers a Next button into the weight editor. A row tap writes
 * the unit straight into Config, flags user settings and the profile for sync, and moves the
 * single selection mark. The unit captured at the end of onViewCreated is compared again in
 * onHomeClicked to decide whether profile sync stays flagged. The buttonState nav argument drives
 * three things: the title bar home button, whether the home listener stays registered, and whether
 * Next is visible.
 */
package com.galmetia.smartwheel.ui.settings

import android.os.Bundle
import android.view.View
import androidx.navigation.findNavController
import androidx.navigation.fragment.navArgs
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.data.entities.GeneralSettingItem
import com.galmetia.smartwheel.data.entities.RightIndicator
import com.galmetia.smartwheel.data.entities.SettingItem
import com.galmetia.smartwheel.data.entities.SettingTitle
import com.galmetia.smartwheel.data.entities.TitleBarInfo
import com.galmetia.smartwheel.data.enums.MeasureUnit
import com.galmetia.smartwheel.helper.AnalyticManager
import com.galmetia.smartwheel.helper.Utils
import com.galmetia.smartwheel.helper.navigateSafe
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.ui.control.MultiFontTextView
import com.galmetia.smartwheel.ui.control.TitleBar
import com.galmetia.smartwheel.ui.theme.AppTheme

class MeasureUnitPage : BaseSettingPage() {

    /**
     * Unit value seen when the view was created; while it is still null, onHomeClicked leaves the
     * profile sync flag untouched.
     */
    private var tempUnit: Int? = null

    companion object {
        private const val TAG = "MeasureUnitPage"

        fun newInstance(): MeasureUnitPage {
            return MeasureUnitPage()
        }
    }

    // region Safe Args

    private val args: MeasureUnitPageArgs by navArgs()

    // endregion

    private val mListener = object : SettingsAdapter.OnItemListener {
        override fun onItemClicked(view: View, item: SettingItem, position: Int) {
            try {
                Config.apply {
                    userSettingsSyncNeeded = true
                    isProfileSyncNeeded = true
                    // valueOf needs item.id to be an exact enum name, which initSettings supplies;
                    // any other id throws into the catch below, after the two flags above are
                    // already set.
                    measureUnit = MeasureUnit.valueOf(item.id)
                    // The profile's unit is kept in step only when a profile exists; a null
                    // profile stays null.
                    userProfile = userProfile?.copy(unit = measureUnit.value)
                }
                with(settingAdapter) {
                    this?.let {
                        // Every row is cleared first so exactly one ends up selected, then all
                        // rows are refreshed so the old mark disappears.
                        for (i in 0 until it.itemCount) {
                            it.getItem(i)?.rightIndicator = RightIndicator.Selection(false)
                        }
                        item.rightIndicator = RightIndicator.Selection(true)
                        it.notifyItemRangeChanged(0, it.itemCount)
                    }
                }

            } catch (e: Exception) {
                L.e(TAG, "onItemClicked: $e, ${Utils.getStackTrace(e)}")
            }
        }
    }

    override fun initSettings(): List<SettingItem> {
        return arrayListOf(
            GeneralSettingItem.Builder()
                .id(MeasureUnit.IMPERIAL.name)
                .title(SettingTitle.ContextOnly(getString(R.string.measure_unit_imperial)))
                .rightIndicator(RightIndicator.Selection(!Config.isMetricUnit))
                .itemListener(mListener)
                .build(),
            GeneralSettingItem.Builder()
                .id(MeasureUnit.METRIC.name)
                .title(SettingTitle.ContextOnly(getString(R.string.measure_unit_metric)))
                .rightIndicator(RightIndicator.Selection(Config.isMetricUnit))
                .itemListener(mListener)
                .build(),
        )
    }

    override fun layoutResId(): Int = R.layout.page_measure_unit

    override fun onHomeClicked(v: View) {
        Config.run {
            // Read before it is overwritten; a row tap has already set it true, so after any tap
            // the result below stays true.
            val isFirstSetup = isProfileSyncNeeded
            tempUnit?.let {
                // If the entry unit and the current unit differ, the flag is set; if they match,
                // the flag keeps the value it already had.
                isProfileSyncNeeded = it != measureUnit.value || isFirstSetup
            }
        }
        v.findNavController().navigateUp()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        AnalyticManager.sendScreen(requireActivity(), "measure")

        val buttonState = args.buttonState
        // State 2 also gets no home button in setupTitleBar, so its listener is removed here to
        // match.
        if (buttonState == 2) {
            TitleBar.inst()?.unregisterHomeListener(getHomeListener())
        }

        // Set Next button visibility and listener
        requireView().findViewById<MultiFontTextView>(R.id.button_next)?.run {
            // State 0 hides Next; any other value shows it.
            visibility = if (buttonState == 0) View.GONE else View.VISIBLE
        }
        requireView().findViewById<MultiFontTextView>(R.id.button_next)?.setOnClickListener {
            // The next step is opened with state 2 and the Next label, whatever state this page
            // was opened with.
            val action = MeasureUnitPageDirections.actionMeasureUnitToWeightEdit(
                getString(R.string.profile_weight_title),
                getString(R.string.general_next_btn),
                2
            )
            it.findNavController().navigateSafe(action)
        }
        // Captured after setup so onHomeClicked can tell whether the unit changed while this page
        // was shown.
        tempUnit = Config.measureUnit.value
    }

    override fun setupTitleBar(): TitleBarInfo? {
        val homeButton =
            if (args.buttonState == 2) TitleBar.HomeButton.NONE else TitleBar.HomeButton.BACK
        return TitleBarInfo(
            R.string.measure_unit_title,
            AppTheme.LIGHT,
            homeButton,
            false
        )
    }
}
