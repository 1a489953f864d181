/*
 * Lets the user pick which value one dashboard slot shows. The slot arrives as a string navigation
 * argument and is resolved to a DashboardScreen, whose display field decides which row starts
 * checked. The CENTER slot offers four choices, and every other slot adds TIME and NONE. Tapping a
 * row moves the check mark and writes the chosen DashboardOption into dashboard.display. The
 * dashboard field is resolved in onViewCreated, and initSettings and the listener depend on it
 * being set.
 */
package com.galmetia.smartwheel.ui.settings

import android.os.Bundle
import android.view.View
import androidx.navigation.fragment.navArgs
import com.galmetia.smartwheel.data.entities.GeneralSettingItem
import com.galmetia.smartwheel.data.entities.RightIndicator
import com.galmetia.smartwheel.data.entities.SettingItem
import com.galmetia.smartwheel.data.entities.SettingTitle
import com.galmetia.smartwheel.data.entities.TitleBarInfo
import com.galmetia.smartwheel.data.enums.DashboardOption
import com.galmetia.smartwheel.data.enums.DashboardScreen
import com.galmetia.smartwheel.helper.Utils
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.ui.theme.AppTheme

class DashboardOptionsPage : BaseSettingPage() {

    companion object {
        const val TAG = "DashboardOptionsPage"

    }
    /**
     * Parsed lazily from the fragment's arguments bundle through
     * DashboardOptionsPageArgs.fromBundle, which throws if dashboardScreen is missing or null.
     */
    private val args : DashboardOptionsPageArgs by navArgs()
    /**
     * Set in onViewCreated. Both initSettings and the click listener read it, and any read before
     * that assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var dashboard: DashboardScreen

    override fun initSettings(): List<SettingItem> {
        // The slot's current choice. Comparing it with each option gives each row's Selection
        // flag, so only the matching row is checked.
        val selectedOption = dashboard.display
        // Row ids are the DashboardOption names, which the click handler turns back into options
        // with DashboardOption.fromName. Titles come from each option's textId string.
        val settings = arrayListOf(
            GeneralSettingItem.Builder().id(DashboardOption.SPEED.name)
                .title(
                    SettingTitle.ContextOnly(
                        getString(DashboardOption.SPEED.textId)
                    )
                )
                .rightIndicator(RightIndicator.Selection(selectedOption == DashboardOption.SPEED))
                .itemListener(itemListener)
                .build(),
            GeneralSettingItem.Builder().id(DashboardOption.DISTANCE.name)
                .title(
                    SettingTitle.ContextOnly(
                        getString(DashboardOption.DISTANCE.textId)
                    )
                )
                .rightIndicator(RightIndicator.Selection(selectedOption == DashboardOption.DISTANCE))
                .itemListener(itemListener)
                .build(),
            GeneralSettingItem.Builder().id(DashboardOption.DURATION.name)
                .title(
                    SettingTitle.ContextOnly(
                        getString(DashboardOption.DURATION.textId)
                    )
                )
                .rightIndicator(RightIndicator.Selection(selectedOption == DashboardOption.DURATION))
                .itemListener(itemListener)
                .build(),
            GeneralSettingItem.Builder().id(DashboardOption.CALORIES.name)
                .title(
                    SettingTitle.ContextOnly(
                        getString(DashboardOption.CALORIES.textId)
                    )
                )
                .rightIndicator(RightIndicator.Selection(selectedOption == DashboardOption.CALORIES))
                .itemListener(itemListener)
                .build(),
        )
        // Only non-CENTER slots get TIME and NONE, so CENTER lists 4 rows and any other slot lists
        // 6. If a CENTER dashboard's display were TIME or NONE, no row would start checked.
        if (dashboard != DashboardScreen.CENTER) {
            settings.add(
                GeneralSettingItem.Builder().id(DashboardOption.TIME.name)
                    .title(
                        SettingTitle.ContextOnly(
                            getString(DashboardOption.TIME.textId)
                        )
                    )
                    .rightIndicator(RightIndicator.Selection(selectedOption == DashboardOption.TIME))
                    .itemListener(itemListener)
                    .build()
            )
            settings.add(
                GeneralSettingItem.Builder().id(DashboardOption.NONE.name)
                    .title(
                        SettingTitle.ContextOnly(
                            getString(DashboardOption.NONE.textId)
                        )
                    )
                    .rightIndicator(RightIndicator.Selection(selectedOption == DashboardOption.NONE))
                    .itemListener(itemListener)
                    .build()
            )
        }
        return settings
    }

    override fun setupTitleBar(): TitleBarInfo {
        return TitleBarInfo(
            titleRes = DashboardScreen.fromName(args.dashboardScreen).textId,
            appTheme = AppTheme.LIGHT,
            dividerVisible = false
        )
    }


    private val itemListener = object: SettingsAdapter.OnItemListener {
        override fun onItemClicked(view: View, item: SettingItem, position: Int) {
            try {
                L.w(TAG, "onItemClicked: ${item.id}")
                // Clears every row and then checks the tapped one before redrawing, which keeps a
                // single mark. With no adapter the marks are left alone, but the option below is
                // still stored.
                settingAdapter?.let {
                    for (i in 0 until it.itemCount) {
                        it.getItem(i)?.rightIndicator = RightIndicator.Selection(false)
                    }
                    item.rightIndicator = RightIndicator.Selection(true)
                    it.notifyDataSetChanged()
                }
                // The choice is written into the resolved DashboardScreen's display field. This
                // happens after the indicators move, so an exception from fromName would leave the
                // new mark shown while display keeps its old value.
                dashboard.display = DashboardOption.fromName(item.id)
            } catch (e: Exception) {
                L.e(TAG, "onItemClicked: $e, ${Utils.getStackTrace(e)}")
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Assigned before super.onViewCreated, so any initSettings call made during the base setup
        // finds dashboard already set.
        dashboard = DashboardScreen.fromName(args.dashboardScreen)
        super.onViewCreated(view, savedInstanceState)
    }

}
