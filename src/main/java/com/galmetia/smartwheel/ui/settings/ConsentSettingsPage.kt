/*
 * Presents two consent checkboxes, each backed by a Config flag: one for riding data collection
 * and one for physical attributes. A tap first marks user settings as needing sync. If the flag is
 * off, the tap turns it on at once; if it is on, a yes/no dialog asks before turning it off. Each
 * change is logged to AnalyticManager with the new value, then written to Config, and then
 * resetChecked redraws the row from the value read back from Config. Rows are matched by
 * ConsentItem names, and checkbox states are read from Config when the list is built.
 */
package com.galmetia.smartwheel.ui.settings

import android.view.Gravity
import android.view.View
import androidx.annotation.StringRes
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.data.entities.GeneralSettingItem
import com.galmetia.smartwheel.data.entities.RightIndicator
import com.galmetia.smartwheel.data.entities.SettingItem
import com.galmetia.smartwheel.data.entities.SettingTitle
import com.galmetia.smartwheel.data.entities.TitleBarInfo
import com.galmetia.smartwheel.helper.AnalyticManager
import com.galmetia.smartwheel.helper.DialogHelper
import com.galmetia.smartwheel.helper.Utils
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.ui.theme.AppTheme

class ConsentSettingsPage : BaseSettingPage() {

    /**
     * Each entry holds string ids for the row label (resId) and for the confirmation dialog shown
     * before turning consent off (popupTitle, popupMsg). Its name serves as the row id.
     */
    enum class ConsentItem(
        val index: Int,
        @StringRes val resId: Int,
        @StringRes val popupTitle: Int,
        @StringRes val popupMsg: Int,
    ) {
        APP_SETTINGS_DATA_COLLECTION(
            0,
            R.string.settings_app_data_collection,
            R.string.riding_data_collection_dialog_title,
            R.string.riding_data_collection_uncheck,
        ),
        APP_SETTING_PHYSICAL_ATTRIBUTES(
            1,
            R.string.settings_app_physical_attributes,
            R.string.physical_attributes_collection_dialog_title,
            R.string.physical_attributes_collection_uncheck,
        )
        ;
    }

    override fun setupTitleBar(): TitleBarInfo? {
        return TitleBarInfo(R.string.settings_app_consent_title, AppTheme.LIGHT)
    }

    /**
     * Checkbox states are read from Config only here. Afterwards, resetChecked keeps each row in
     * step with Config.
     */
    override fun initSettings(): List<SettingItem> {
        return arrayListOf(
            GeneralSettingItem.Builder()
                .id(ConsentItem.APP_SETTINGS_DATA_COLLECTION.name)
                .title(
                    SettingTitle.ContextOnly(
                        getString(ConsentItem.APP_SETTINGS_DATA_COLLECTION.resId)
                    )
                )
                .rightIndicator(RightIndicator.Checkbox(Config.isRidingDataCollection))
                .itemListener(mListener)
                .build(),

            GeneralSettingItem.Builder()
                .id(ConsentItem.APP_SETTING_PHYSICAL_ATTRIBUTES.name)
                .title(
                    SettingTitle.ContextOnly(
                        getString(ConsentItem.APP_SETTING_PHYSICAL_ATTRIBUTES.resId)
                    )
                )
                .rightIndicator(RightIndicator.Checkbox(Config.isPhysicalAttributesAvailable))
                .itemListener(mListener)
                .build(),
        )
    }

    private val mListener: SettingsAdapter.OnItemListener =
        object : SettingsAdapter.OnItemListener {
            override fun onItemClicked(view: View, item: SettingItem, position: Int) {
                try {
                    // Set before the branch, so every click marks sync as needed. That includes a
                    // click whose turn-off dialog is then cancelled.
                    Config.userSettingsSyncNeeded = true
                    when (item.id) {
                        ConsentItem.APP_SETTINGS_DATA_COLLECTION.name -> {
                            // Turning consent off needs confirmation, but turning it on does not.
                            // If the flag is true, a dialog opens; if it is false, the flag
                            // becomes true at once.
                            if (Config.isRidingDataCollection) {
                                // Only the positive (turn-off) button changes anything. Cancel
                                // leaves both Config and the checkbox as they were.
                                DialogHelper.showYesNoDialog(
                                    mActivity,
                                    getString(ConsentItem.APP_SETTINGS_DATA_COLLECTION.popupTitle),
                                    getString(ConsentItem.APP_SETTINGS_DATA_COLLECTION.popupMsg),
                                    getString(R.string.turnoff_btn),
                                    getString(R.string.general_cancel_btn),
                                    false,
                                    Gravity.START,
                                    object : DialogHelper.YesNoDialogCallback {
                                        override fun onPositiveClicked() {
                                            AnalyticManager.logUpdateDataCollectionRidingData(false)
                                            // Config is written before resetChecked, which then
                                            // receives the new value read back from Config (false
                                            // here).
                                            Config.isRidingDataCollection = false
                                            resetChecked(
                                                item,
                                                Config.isRidingDataCollection,
                                                position
                                            )
                                        }

                                        // Cancelling keeps the flag true and the box ticked.
                                        override fun onNegativeClicked() {
                                        }
                                    })
                            } else {
                                // The analytics event carries the new value (true) and is logged
                                // before Config changes.
                                AnalyticManager.logUpdateDataCollectionRidingData(true)
                                Config.isRidingDataCollection = true
                                resetChecked(item, Config.isRidingDataCollection, position)
                            }
                        }

                        ConsentItem.APP_SETTING_PHYSICAL_ATTRIBUTES.name -> {
                            if (Config.isPhysicalAttributesAvailable) {
                                // Unlike the riding-data dialog, this call passes only the strings
                                // and a named callback. The remaining DialogHelper parameters keep
                                // their defaults.
                                DialogHelper.showYesNoDialog(
                                    mActivity,
                                    getString(ConsentItem.APP_SETTING_PHYSICAL_ATTRIBUTES.popupTitle),
                                    getString(ConsentItem.APP_SETTING_PHYSICAL_ATTRIBUTES.popupMsg),
                                    getString(R.string.turnoff_btn),
                                    getString(R.string.general_cancel_btn),
                                    callback = object : DialogHelper.YesNoDialogCallback {
                                        override fun onPositiveClicked() {
                                            AnalyticManager.logUpdateDataCollectionPersonalization(
                                                false
                                            )
                                            // Same order as the riding-data branch: analytics
                                            // first, then Config, then redraw with false.
                                            Config.isPhysicalAttributesAvailable = false
                                            resetChecked(
                                                item,
                                                Config.isPhysicalAttributesAvailable,
                                                position
                                            )
                                        }

                                        override fun onNegativeClicked() {
                                        }
                                    })
                            } else {
                                // Re-enabling needs no confirmation: analytics, then Config set to
                                // true, then the row is redrawn.
                                AnalyticManager.logUpdateDataCollectionPersonalization(true)
                                Config.isPhysicalAttributesAvailable = true
                                resetChecked(item, Config.isPhysicalAttributesAvailable, position)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Exceptions from the dialog, Config or the redraw are logged and then
                    // dropped. By then userSettingsSyncNeeded may already be true, and the flag
                    // may already have changed.
                    L.e(TAG, "onItemClicked: $e, ${Utils.getStackTrace(e)}")
                }
            }
        }

    /**
     * Swaps in a new Checkbox indicator and refreshes only that row. If settingAdapter is
     * null, neither the item nor the view changes, while Config has already been written.
     */
    fun resetChecked(item: SettingItem, checked: Boolean, position: Int) {
        val adapter = settingAdapter
        adapter?.let {
            // The item is changed in place so the adapter rebinds the row from it. Position must
            // be that item's index in the adapter, or the wrong row is refreshed.
            item.rightIndicator = RightIndicator.Checkbox(checked)
            // Only the one row is refreshed, not the whole list.
            it.notifyItemChanged(position)
        }
    }

    companion object {
        private const val TAG = "ConsentSettingsPage"

        /**
         * No arguments bundle is set. The page reads all of its state from Config.
         */
        fun newInstance(): ConsentSettingsPage {
            val fragment = ConsentSettingsPage()
            return fragment
        }
    }
}
