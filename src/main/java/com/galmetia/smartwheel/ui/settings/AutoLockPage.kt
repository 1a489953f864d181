/*
 * Lets the user pick one auto-lock period from four rows, with a single selection mark on the mode
 * stored in Config. A click writes the new mode to Config at once and redraws the old and new
 * rows. Leaving through the home button flags a user-settings sync if the mode differs from the
 * one held when the page was created. Tearing down the view pushes the current mode's value to the
 * hub through SwxServBinder.
 */
package com.galmetia.smartwheel.ui.settings

import android.os.Bundle
import android.view.View
import androidx.navigation.Navigation
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.data.entities.GeneralSettingItem
import com.galmetia.smartwheel.data.entities.RightIndicator
import com.galmetia.smartwheel.data.entities.SettingItem
import com.galmetia.smartwheel.data.entities.SettingTitle
import com.galmetia.smartwheel.data.entities.TitleBarInfo
import com.galmetia.smartwheel.data.enums.AutoLock
import com.galmetia.smartwheel.helper.Utils
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.service.SwxServBinder
import com.galmetia.smartwheel.ui.theme.AppTheme

class AutoLockPage : BaseSettingPage() {
    companion object {
        const val TAG = "AutoLockPage"
    }
    /**
     * Snapshot of the mode taken at construction. onHomeClicked compares against it to decide
     * whether a sync is needed.
     */
    private var tempAutoLock = Config.autoLockMode

    /**
     * The click handler treats a mode's index as its row position, so this row order must match
     * those indices. Each row id is the enum name, which is parsed back with valueOf on click.
     * Only the row that equals the current mode starts selected.
     */
    override fun initSettings(): List<SettingItem> {
        val currentAutoLockMode = Config.autoLockMode

        return arrayListOf(
            GeneralSettingItem
                .Builder()
                .id(AutoLock.NEVER.name)
                .title(SettingTitle.ContextOnly(getString(R.string.settings_auto_lock_never)))
                .rightIndicator(RightIndicator.Selection(currentAutoLockMode == AutoLock.NEVER))
                .itemListener(itemListener)
                .build(),
            GeneralSettingItem.Builder()
                .id(AutoLock.FIVE_MINUTES.name)
                .title(SettingTitle.ContextOnly(getString(R.string.settings_auto_lock_period, AutoLock.FIVE_MINUTES.minute)))
                .rightIndicator(RightIndicator.Selection(currentAutoLockMode == AutoLock.FIVE_MINUTES))
                .itemListener(itemListener)
                .build(),
            GeneralSettingItem.Builder()
                .id(AutoLock.TEN_MINUTES.name)
                .title(SettingTitle.ContextOnly(getString(R.string.settings_auto_lock_period, AutoLock.TEN_MINUTES.minute)))
                .rightIndicator(RightIndicator.Selection(currentAutoLockMode == AutoLock.TEN_MINUTES))
                .itemListener(itemListener)
                .build(),
            GeneralSettingItem.Builder()
                .id(AutoLock.FIFTEEN_MINUTES.name)
                .title(SettingTitle.ContextOnly(getString(R.string.settings_auto_lock_period, AutoLock.FIFTEEN_MINUTES.minute)))
                .rightIndicator(RightIndicator.Selection(currentAutoLockMode == AutoLock.FIFTEEN_MINUTES))
                .itemListener(itemListener)
                .build()
        )
    }

    override fun setupTitleBar(): TitleBarInfo {
        return TitleBarInfo(
            R.string.settings_auto_off_title,
            AppTheme.LIGHT,
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // This runs every time the view is destroyed, not only after a change, so the hub receives
        // the current mode whenever the page closes.
        SwxServBinder.setAutoLockTimer(Config.autoLockMode.secondToHub)
    }

    override fun onHomeClicked(v: View) {
        // The comparison is only against the construction snapshot. Choosing another mode and then
        // the original one again leaves no sync flagged.
        if (tempAutoLock != Config.autoLockMode) {
            Config.userSettingsSyncNeeded = true
        }
        // Only the home button path checks for a sync, while the push in onDestroyView happens
        // regardless.
        val navController = Navigation.findNavController(v)
        navController.navigateUp()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        L.d(TAG, "onViewCreated")
    }

    private val itemListener = object: SettingsAdapter.OnItemListener {
        override fun onItemClicked(view: View, item: SettingItem, position: Int) {
            try {
                L.w(TAG, "onItemClicked: ${AutoLock.valueOf(item.id)}")
                // The enum index of the previous mode doubles as its row position
                val currentItem = Config.autoLockMode.index
                // The mode is saved before the adapter is touched, so it persists even if
                // settingAdapter is null and the method returns early.
                Config.autoLockMode = AutoLock.valueOf(item.id)

                val adapter = settingAdapter ?: return
                // Every row's data is cleared, not just the previous one's, but only the two rows
                // notified below are redrawn. For example, going from row 1 to row 3 clears all
                // four rows, marks row 3, and redraws rows 1 and 3, assuming the previous mode's
                // index is 1.
                for (i in 0 until adapter.itemCount) {
                    adapter.getItem(i)?.apply {
                        rightIndicator = RightIndicator.Selection(false)
                    }
                }

                item.rightIndicator = RightIndicator.Selection(true)
                adapter.notifyItemChanged(currentItem)
                adapter.notifyItemChanged(position)
            } catch (e: Exception) {
                // An id that is not an AutoLock name makes valueOf throw IllegalArgumentException
                // before anything changes, and it is logged here.
                L.e(TAG, "onItemClicked: $e, ${Utils.getStackTrace(e)}")
            }
        }
    }
}
