/*
 * Shows a three-row single-choice list for the app's dark mode (AUTO, ON, OFF) and checks the row
 * that matches Config.appDarkMode. On a tap it applies the theme through ThemeManager, stores the
 * choice back into Config and moves the check mark. Each row's id is the enum constant's name,
 * which the click handler turns back into an AppDarkMode with valueOf. Leaving through the home
 * button logs an analytics event before the base handling runs.
 */
package com.galmetia.smartwheel.ui.settings

import android.os.Bundle
import android.view.View
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.data.entities.GeneralSettingItem
import com.galmetia.smartwheel.data.entities.RightIndicator
import com.galmetia.smartwheel.data.entities.SettingItem
import com.galmetia.smartwheel.data.entities.SettingTitle
import com.galmetia.smartwheel.data.entities.TitleBarInfo
import com.galmetia.smartwheel.data.enums.AppDarkMode
import com.galmetia.smartwheel.helper.AnalyticManager
import com.galmetia.smartwheel.helper.Utils
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.ui.theme.AppTheme
import com.galmetia.smartwheel.ui.theme.ThemeManager

class DarkModePage : BaseSettingPage() {

    companion object {
        const val TAG = "DarkModePage"

    }

    override fun initSettings(): List<SettingItem> {
        // Read once while the list is built, and each row's Selection flag is derived from it,
        // e.g. AUTO gives the flags true, false, false for the AUTO, ON and OFF rows.
        val darkMode = Config.appDarkMode
        // Row ids are the enum names "AUTO", "ON" and "OFF", so the listener can map a clicked
        // item back with AppDarkMode.valueOf. Only the AUTO row carries a description line.
        val settings = arrayListOf(
            GeneralSettingItem.Builder().id(AppDarkMode.AUTO.name).title(
                SettingTitle.ContextOnly(
                    getString(R.string.dark_mode_auto),
                    getString(R.string.dark_mode_auto_description),
                )
            )
                .rightIndicator(RightIndicator.Selection(darkMode == AppDarkMode.AUTO))
                .itemListener(itemListener)
                .build(),
            GeneralSettingItem.Builder().id(AppDarkMode.ON.name)
                .title(
                    SettingTitle.ContextOnly(
                        getString(R.string.dark_mode_on)
                    )
                )
                .rightIndicator(RightIndicator.Selection(darkMode == AppDarkMode.ON))
                .itemListener(itemListener)
                .build(),
            GeneralSettingItem.Builder().id(AppDarkMode.OFF.name)
                .title(
                    SettingTitle.ContextOnly(
                        getString(R.string.dark_mode_off)
                    )
                )
                .rightIndicator(RightIndicator.Selection(darkMode == AppDarkMode.OFF))
                .itemListener(itemListener)
                .build(),
        )



        return settings
    }

    override fun setupTitleBar(): TitleBarInfo {
        return TitleBarInfo(
            titleRes = R.string.dark_mode_title,
            appTheme = AppTheme.LIGHT,
            dividerVisible = false,
            enableChangeTheme = enableChangeTheme()
        )
    }


    /**
     * One listener object is shared by all three rows. As a property it is initialized when the
     * page is constructed, so it is already set whenever initSettings hands it to the builders.
     */
    private val itemListener = object: SettingsAdapter.OnItemListener {
        override fun onItemClicked(view: View, item: SettingItem, position: Int) {
            try {
                // valueOf runs here first, so an id that is not an AppDarkMode name throws
                // IllegalArgumentException before the theme, Config or indicators change, and the
                // catch below only logs it.
                L.w(TAG, "onItemClicked: ${AppDarkMode.valueOf(item.id)}")
                // Only ON and OFF switch the theme right away. Choosing AUTO changes no theme in
                // this handler and only records the mode in Config.
                when (item.id) {
                    AppDarkMode.ON.name -> {
                        ThemeManager.setTheme(AppTheme.DARK)
                    }
                    AppDarkMode.OFF.name -> {
                        ThemeManager.setTheme(AppTheme.LIGHT)
                    }
                }
                Config.appDarkMode = AppDarkMode.valueOf(item.id)
                // Clears every row's mark and then sets the clicked item, so exactly one row stays
                // checked, and the whole list is redrawn with notifyDataSetChanged. If
                // settingAdapter is null, Config is still updated but no indicator moves.
                settingAdapter?.let {
                    for (i in 0 until it.itemCount) {
                        it.getItem(i)?.rightIndicator = RightIndicator.Selection(false)
                    }
                    item.rightIndicator = RightIndicator.Selection(true)
                    it.notifyDataSetChanged()
                }
            } catch (e: Exception) {
                L.e(TAG, "onItemClicked: $e, ${Utils.getStackTrace(e)}")
            }
        }
    }

    override fun onHomeClicked(v: View) {
        // Logged on every home press, whether or not the mode was changed on this page.
        AnalyticManager.logDarkThemeChange()
        super.onHomeClicked(v)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        L.d(TAG, "onViewCreated")
    }
}
