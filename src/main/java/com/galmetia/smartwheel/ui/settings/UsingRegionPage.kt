/*
 * Shows a settings list of five region rows (US, TW, EU, JP, OTHER), with a selection marker that
 * mirrors Config.usingRegion. Tapping a row other than the current one opens a confirm/cancel
 * disclaimer dialog for that region. On confirm, the change is logged, the marker moves to the
 * tapped row and the region is passed to EeyoBehavior.onUsingRegionUpdated. newPosition carries
 * the tapped index from the click listener to the dialog callback. The region saved in tempRegion
 * at view creation is compared with Config.usingRegion on home, which sets a settings-sync flag if
 * they differ.
 */
package com.galmetia.smartwheel.ui.settings

import android.os.Bundle
import android.view.Gravity
import android.view.View
import androidx.navigation.Navigation
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.data.entities.GeneralSettingItem
import com.galmetia.smartwheel.data.entities.RightIndicator
import com.galmetia.smartwheel.data.entities.SettingItem
import com.galmetia.smartwheel.data.entities.SettingTitle
import com.galmetia.smartwheel.data.entities.TitleBarInfo
import com.galmetia.smartwheel.data.enums.UsingRegion
import com.galmetia.smartwheel.helper.AnalyticManager
import com.galmetia.smartwheel.helper.DialogHelper
import com.galmetia.smartwheel.helper.Utils
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.model.EeyoBehavior
import com.galmetia.smartwheel.ui.control.MultiFontTextView
import com.galmetia.smartwheel.ui.theme.AppTheme

class UsingRegionPage : BaseSettingPage() {

    companion object {
        const val TAG = "UsingRegionPage"
    }

    /**
     * Index of the most recently tapped row, written before the dialog opens and read only by the
     * confirm callback to decide which row gets the marker.
     */
    private var newPosition = 0

    /**
     * Maps the stored region number to a list index by subtracting one, so a region value of 3
     * gives index 2; the comparison in the listener relies on region numbers following the list
     * order.
     */
    private fun getOldPosition(): Int {
        return Config.usingRegion.region - 1
    }

    private val itemListener = object : SettingsAdapter.OnItemListener {
        override fun onItemClicked(view: View, item: SettingItem, position: Int) {
            // UsingRegion.valueOf throws for an id that is not an enum name; the catch logs it and
            // the tap is ignored.
            try {
                L.w(
                    TAG,
                    "onItemClicked: ${UsingRegion.valueOf(item.id)}, oldPosition=${getOldPosition()}, newPosition=$position"
                )
                newPosition = position
                // Tapping the row that is already current shows no dialog and changes nothing.
                if (position != getOldPosition()) {
                    showDisclaimer(UsingRegion.valueOf(item.id))
                }
            } catch (e: Exception) {
                L.e(TAG, "onItemClicked: $e, ${Utils.getStackTrace(e)}")
            }
        }
    }

    override fun setupTitleBar() = TitleBarInfo(
        R.string.settings_using_region_title,
        AppTheme.LIGHT
    )

    private var tempRegion: UsingRegion? = null

    override fun initSettings(): List<SettingItem> {
        // Read once while building the list, so the markers reflect the region at build time until
        // the confirm callback redraws them.
        val usingRegion = Config.usingRegion
        return mutableListOf(
            GeneralSettingItem.Builder()
                .id(UsingRegion.US.name)
                .title(SettingTitle.ContextOnly(getString(UsingRegion.US.nameId)))
                .rightIndicator(RightIndicator.Selection(usingRegion == UsingRegion.US))
                .itemListener(itemListener)
                .build(),
            GeneralSettingItem.Builder()
                .id(UsingRegion.TW.name)
                .title(SettingTitle.ContextOnly(getString(UsingRegion.TW.nameId)))
                .rightIndicator(RightIndicator.Selection(usingRegion == UsingRegion.TW))
                .itemListener(itemListener)
                .build(),
            GeneralSettingItem.Builder()
                .id(UsingRegion.EU.name)
                .title(SettingTitle.ContextOnly(getString(UsingRegion.EU.nameId)))
                // FR is shown under the EU entry
                .rightIndicator(RightIndicator.Selection(usingRegion == UsingRegion.EU || usingRegion == UsingRegion.FR))
                .itemListener(itemListener)
                .build(),
            GeneralSettingItem.Builder()
                .id(UsingRegion.JP.name)
                .title(SettingTitle.ContextOnly(getString(UsingRegion.JP.nameId)))
                .rightIndicator(RightIndicator.Selection(usingRegion == UsingRegion.JP))
                .itemListener(itemListener)
                .build(),
            GeneralSettingItem.Builder()
                .id(UsingRegion.OTHER.name)
                .title(SettingTitle.ContextOnly(getString(UsingRegion.OTHER.nameId)))
                .rightIndicator(RightIndicator.Selection(usingRegion == UsingRegion.OTHER))
                .itemListener(itemListener)
                .build()
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        L.d(TAG, "onViewCreated")
        // Snapshot of the region on entry, used by onHomeClicked to detect whether a change
        // happened during this visit.
        tempRegion = Config.usingRegion
        view.findViewById<MultiFontTextView>(R.id.using_region_statement)?.run {
            visibility = View.VISIBLE
        }
    }

    override fun onHomeClicked(view: View) {
        // tempRegion is null only if onViewCreated never ran; in that case no sync is flagged but
        // navigation still goes up.
        tempRegion?.let {
            if (it != Config.usingRegion) {
                Config.userSettingsSyncNeeded = true
            }
        }
        Navigation.findNavController(view).navigateUp()
    }

    private fun showDisclaimer(newRegion: UsingRegion) {
        // The dialog body is the region-specific message, a blank line, then the shared statement
        // text.
        val message = StringBuilder().apply {
            append(getString(newRegion.messageId))
            append("\n\n")
            append(getString(R.string.using_region_update_dialog_statement))
        }.toString()
        // With no attached activity no dialog is shown, so the region cannot change from this tap.
        activity?.let {
            DialogHelper.showTopBottomDialog(
                it,
                getString(newRegion.titleId),
                message,
                getString(R.string.general_confirm_btn),
                getString(R.string.general_cancel_btn),
                false,
                Gravity.START,
                object : DialogHelper.YesNoDialogCallback {
                    override fun onPositiveClicked() {
                        // This runs before EeyoBehavior.onUsingRegionUpdated, so
                        // Config.usingRegion here is still whatever it held before that call.
                        AnalyticManager.logUsingRegionChanged(Config.usingRegion.name, newRegion.name)

                        // Clears every marker and then sets only the tapped one, so exactly one
                        // row ends up selected; if the adapter is null the list is not redrawn but
                        // the region update below still runs.
                        settingAdapter?.run {
                            for (i in 0 until itemCount) {
                                getItem(i)?.rightIndicator = RightIndicator.Selection(false)
                            }
                            getItem(newPosition)?.rightIndicator = RightIndicator.Selection(true)
                            notifyDataSetChanged()
                        }
                        EeyoBehavior.onUsingRegionUpdated(newRegion)
                    }

                    // Cancel leaves markers and config as they were; the stale newPosition is
                    // overwritten by the next tap.
                    override fun onNegativeClicked() {
                    }
                }
            )
        }
    }
}
