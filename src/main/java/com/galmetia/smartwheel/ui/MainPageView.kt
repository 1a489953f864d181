/*
 * Applies theme colors, images and animations to the main page's views and switches which hints,
 * tips and indicators are visible, always working through the synthetic view references of the
 * page given to the constructor. resetViews reads the dark-mode setting from Config once and hands
 * the same theme resource set to each private initial helper, so the whole page repaints
 * consistently. View accesses use safe calls, so a view that is currently null is skipped rather
 * than throwing. The two public Runnable fields show the charging or charging-error indicator when
 * run, and updateTipsOrProtection chooses between tips and the protection hint from a
 * MainPageState.
 */
package com.galmetia.smartwheel.ui

import android.util.Log
import android.view.View.GONE
import android.view.View.VISIBLE
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.RootActivity
import com.galmetia.smartwheel.data.entities.MainPageState
import com.galmetia.smartwheel.data.enums.ThemeModeRes
import com.galmetia.smartwheel.helper.navigateSafe
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config
import androidx.navigation.Navigation
import kotlinx.android.synthetic.main.fragment_main_page.*

class MainPageView(val page: MainPage) {

    // Used only to hide the lock or unlock tip and to report its size in a debug log.
    private val userTip = UserTip()

    // Reads Config.appDarkMode on each run rather than at construction, so the charger image
    // matches the theme active when the runnable executes.
    val chargingIndicatorRunnable: Runnable = object : Runnable {
        override fun run() {
            with(page) {
                connection_hint?.text = getString(R.string.charging_unplug_hint)
                image_ble_state?.setImageResource(Config.appDarkMode.themeModeRes.charger)
                image_ble_state?.visibility = VISIBLE
            }
        }
    }

    // Same steps as the charging indicator, but with the abnormal-charging text and the charger
    // error image from the current theme.
    val chargingErrorRunnable: Runnable = object : Runnable {
        override fun run() {
            with(page) {
                connection_hint?.text = getString(R.string.charging_abnormal_hint)
                image_ble_state?.setImageResource(Config.appDarkMode.themeModeRes.charger_error)
                image_ble_state?.visibility = VISIBLE
            }
        }
    }

    private fun initialBatteryInfo(themeRes: ThemeModeRes) {
        with(page) {
            textBatteryLevel?.setTextColor(resources.getColor(themeRes.textColorBattery, null))
            textDistanceAvailable?.setTextColor(resources.getColor(themeRes.textColorBattery, null))
            batteryDivider?.setBackgroundColor(resources.getColor(themeRes.colorDashboardDivider, null))
            batteryLevelBar?.setAnimation(themeRes.lottieBatteryBar)
        }
    }

    // Exactly one BLE state animation stays visible: the light one when isDarkMode is false, the
    // dark one when it is true.
    private fun initialBleConnection(isDarkMode: Boolean, themeRes: ThemeModeRes) {
        with(page) {
            connection_hint?.setTextColor(resources.getColor(themeRes.textColorGeneral, null))
            lottieBleStateLight?.visibility = if (isDarkMode) GONE else VISIBLE
            lottieBleStateDark?.visibility = if (isDarkMode) VISIBLE else GONE
        }
    }

    // Labels, units and starting values come from Config.dashboardLeft and Config.dashboardRight,
    // so a changed dashboard setting appears after the next resetViews.
    private fun initialDashboard(themeRes: ThemeModeRes) {
        with(page) {
            // Left dashboard
            textTypeLeft?.setTextColor(resources.getColor(themeRes.textColorDashboardType, null))
            textValueLeft?.setTextColor(resources.getColor(themeRes.textColorDashboardValue, null))
            textUnitLeft?.setTextColor(resources.getColor(themeRes.textColorDashboardValue, null))
            textTypeLeft?.text = getString(Config.dashboardLeft.textId)
            textUnitLeft?.text = DashboardUtil.stringUnit(Config.dashboardLeft)
            textValueLeft?.text = Config.dashboardLeft.defaultValue
            // Right dashboard
            textTypeRight?.setTextColor(resources.getColor(themeRes.textColorDashboardType, null))
            textValueRight?.setTextColor(resources.getColor(themeRes.textColorDashboardValue, null))
            textUnitRight?.setTextColor(resources.getColor(themeRes.textColorDashboardValue, null))
            textTypeRight?.text = getString(Config.dashboardRight.textId)
            textUnitRight?.text = DashboardUtil.stringUnit(Config.dashboardRight)
            textValueRight?.text = Config.dashboardRight.defaultValue
            // Divider
            dashboardDivider?.setBackgroundColor(resources.getColor(themeRes.colorDashboardDivider, null))
        }
    }

    private fun initialIcons(themeRes: ThemeModeRes) {
        with(page) {
            // Logo
            logo?.setImageResource(themeRes.logo)
            // Warning
            warning_icon?.setImageResource(themeRes.protectModeIcon)
            protection_icon?.setImageResource(themeRes.protectModeHint)
            warning_close?.setImageResource(themeRes.protectModeClose)
            warning_view?.setBackgroundResource(themeRes.protectModeBackground)
        }
    }

    private fun initialWarningAndTips(themeRes: ThemeModeRes) {
        with(page) {
            // Text
            main_page_tips?.setTextColor(resources.getColor(themeRes.textColorTips, null))
            warning_title?.setTextColor(resources.getColor(themeRes.textColorWarningView, null))
            warning_message?.setTextColor(resources.getColor(themeRes.textColorWarningView, null))
            protection_text?.setTextColor(resources.getColor(themeRes.textColorTips, null))
        }
    }

    // Hides both the connection area and the battery area in one pass; any of these views that is
    // null is skipped.
    fun hideAllViews() {
        with(page) {
            arrayOf(
                ble_state_view,
                add_wheel_button,
                connection_hint,
                battery_view,
                viewBatteryInfo,
                viewBleState
            ).forEach { it?.visibility = GONE }
        }
    }

    // Cancels the animation as well as hiding the bar, so it does not keep animating while
    // invisible.
    fun hideBatteryCharging() {
        page.batteryChargingBar?.run {
            visibility = GONE
            cancelAnimation()
        }
    }

    fun resetViews() {
        val isDarkMode = Config.appDarkMode.isDarkMode
        val themeRes = Config.appDarkMode.themeModeRes
        // The cast requires the page's activity to be a RootActivity, and a light status bar is
        // requested only when the theme is exactly ThemeModeRes.LIGHT.
        L.d("MainPage", "updateView > isDarkMode: $isDarkMode")
        (page.activity as RootActivity).changeStatusBarUIColor(themeRes == ThemeModeRes.LIGHT)
        // Views
        initialBleConnection(isDarkMode, themeRes)
        initialIcons(themeRes)
        initialBatteryInfo(themeRes)
        initialDashboard(themeRes)
        initialWarningAndTips(themeRes)
    }

    // Counterpart of hideBatteryCharging: makes the bar visible and starts its animation.
    fun showBatteryCharging() {
        page.batteryChargingBar?.run {
            visibility = VISIBLE
            playAnimation()
        }
    }

    // Does not change add_wheel_button's visibility; it only attaches the click handler, so the
    // button's visibility is left as set elsewhere.
    fun updateNotPaired() {
        with(page) {
            userTip.hideLockOrUnlock()
            ble_state_view?.visibility = GONE
            add_wheel_button?.apply {
                setOnClickListener {
                    // The controller is looked up from the clicked view, so the button must sit
                    // inside a navigation host.
                    val navController = Navigation.findNavController(it)
                    navController.navigateSafe(MainPageDirections.actionMainToPairingIntro())
                }
            }
        }
    }

    // Priority order: an open selection hides both tips and protection hint; otherwise protected
    // mode shows only the protection hint; otherwise tips show only for a still bike. Example:
    // selection closed, protected mode off, bike null gives both hidden.
    fun updateTipsOrProtection(mainState: MainPageState) {
        Log.d(TAG, "updateInstructionsOrProtection > isSelectionOpen=${mainState.isSelectionOpen}, protectedModeOn=${mainState.protectedModeOn}, isStill=${mainState.bike?.isStill}")
        with(page) {
            if (mainState.isSelectionOpen) {
                main_page_tips?.visibility = GONE
                protection_hint?.visibility = GONE
            } else {
                if (mainState.protectedModeOn) {
                    main_page_tips?.visibility = GONE
                    protection_hint?.visibility = VISIBLE
                } else {
                    protection_hint?.visibility = GONE
                    Log.d(TAG, "updateInstructionsOrProtection > tempState?.isStill=${mainState.bike?.isStill}, size=${userTip.size()}")
                    // Comparing with true treats a null bike or null isStill as not still, which
                    // hides the tips.
                    main_page_tips?.visibility = if (mainState.bike?.isStill == true) VISIBLE else GONE
                }
            }
        }
    }
}
