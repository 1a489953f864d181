/*
 * Shows the dashboard settings page: a list of the three dashboard screens (center, left, right)
 * and a live preview of the dashboard drawn from the current `Config` values. Tapping a row turns
 * the row's id back into a `DashboardScreen` and navigates to the options page, passing that
 * screen's name. `updateDashboard` fills the preview when the view is created and again after a
 * reset the user confirms from the title bar. The reset listener is set on the title bar in
 * `onViewCreated` and cleared in `onDestroyView`. Pressing home logs analytics before the base
 * class handles the click.
 */
package com.galmetia.smartwheel.ui.settings

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.data.entities.GeneralSettingItem
import com.galmetia.smartwheel.data.entities.RightIndicator
import com.galmetia.smartwheel.data.entities.SettingItem
import com.galmetia.smartwheel.data.entities.SettingTitle
import com.galmetia.smartwheel.data.entities.TitleBarInfo
import com.galmetia.smartwheel.data.enums.DashboardOption
import com.galmetia.smartwheel.data.enums.DashboardScreen
import com.galmetia.smartwheel.helper.AnalyticManager
import com.galmetia.smartwheel.helper.DialogHelper
import com.galmetia.smartwheel.helper.Utils
import com.galmetia.smartwheel.helper.navigateSafe
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.model.EeyoBehavior
import com.galmetia.smartwheel.ui.DashboardUtil
import com.galmetia.smartwheel.ui.control.FlatButton
import com.galmetia.smartwheel.ui.control.TitleBar
import com.galmetia.smartwheel.ui.theme.AppTheme
import androidx.navigation.Navigation

class DashboardSettingPage : BaseSettingPage() {

    companion object {
        const val TAG = "DashboardSettingPage"
    }

    override fun layoutResId(): Int {
        return R.layout.page_dashboard_setting
    }

    override fun setupTitleBar(): TitleBarInfo? {
        return TitleBarInfo(R.string.dashboard_title, AppTheme.LIGHT)
    }

    /**
     * Each row's id is the enum constant's name, such as "CENTER", which the click listener turns
     * back into a `DashboardScreen`. The arrow text is the label of the display currently chosen
     * for that screen.
     */
    override fun initSettings(): List<SettingItem> {
        return listOf(
            GeneralSettingItem.Builder()
                .id(DashboardScreen.CENTER.name)
                .title(SettingTitle.ContextOnly(getString(DashboardScreen.CENTER.textId)))
                .rightIndicator(RightIndicator.Arrow(getString(DashboardScreen.CENTER.display.textId)))
                .itemListener(itemListener)
                .build(),
            GeneralSettingItem.Builder()
                .id(DashboardScreen.LEFT.name)
                .title(SettingTitle.ContextOnly(getString(DashboardScreen.LEFT.textId)))
                .rightIndicator(RightIndicator.Arrow(getString(DashboardScreen.LEFT.display.textId)))
                .itemListener(itemListener)
                .build(),
            GeneralSettingItem.Builder()
                .id(DashboardScreen.RIGHT.name)
                .title(SettingTitle.ContextOnly(getString(DashboardScreen.RIGHT.textId)))
                .rightIndicator(RightIndicator.Arrow(getString(DashboardScreen.RIGHT.display.textId)))
                .itemListener(itemListener)
                .build()
        )
    }

    /**
     * Any exception from the lookup or the navigation is logged with its stack trace and
     * swallowed, so the page stays open instead of crashing.
     */
    private val itemListener = object : SettingsAdapter.OnItemListener {
        override fun onItemClicked(view: View, item: SettingItem, position: Int) {
            try {
                L.w(TAG, "onItemClicked item id: ${item.id}, ordinal")

                // The id was built from `DashboardScreen.X.name` in `initSettings`, so it maps
                // back to the screen of the tapped row.
                val dashboardScreen = DashboardScreen.fromName(item.id)
                Navigation.findNavController(view)
                    .navigateSafe(
                        DashboardSettingPageDirections.actionDashboardSettingToDashboardOptions(
                            dashboardScreen.name
                        )
                    )

            } catch (e: Exception) {
                L.e(TAG, "onItemClicked: $e, ${Utils.getStackTrace(e)}")
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        L.d(TAG, "onViewCreated")

        // Fills the preview before the reset listener is wired, so the page opens showing the
        // current `Config` values.
        updateDashboard()

        TitleBar.inst()?.let { titleBar ->
            titleBar.setResetListener(object : TitleBar.OnResetListener {
                override fun onReset() {
                    L.d(TAG, "Reset !!!!!!!!!!!!!")

                    activity?.let {
                        // The reset runs only after the user confirms in the dialog; the cancel
                        // button does nothing.
                        DialogHelper.showYesNoDialog(
                            it, getString(R.string.dashboard_reset_dialog_title),
                            getString(R.string.dashboard_reset_dialog_msg),
                            getString(R.string.dashboard_reset_dialog_btn),
                            getString(R.string.general_cancel_btn),
                            true, Gravity.START, object : DialogHelper.YesNoDialogCallback {
                                override fun onPositiveClicked() {
                                    EeyoBehavior.onManualRidingReset()
                                    // Redraws the preview so it shows the values left after
                                    // `onManualRidingReset`.
                                    updateDashboard()
                                }

                                override fun onNegativeClicked() {
                                }
                            }
                        )
                    }

                }
            })
        }
    }

    /**
     * Reads `Config` on every call instead of caching it, so calling it again shows any changes.
     * Because it uses `requireView()`, it must run while the page's view exists.
     */
    private fun updateDashboard() {
        L.d(TAG, "updateDashboard > dailyRideData distance = ${Config.dailyRide.distance}, distanceReset = ${Config.currentRide.distanceReset}")

        requireView().findViewById<FlatButton>(R.id.textBallValue)?.textSize =
            Config.dashboardCenter.textSize
        requireView().findViewById<FlatButton>(R.id.textBallValue)?.text =
            DashboardUtil.stringValue(
                Config.dashboardCenter
            )
        requireView().findViewById<FlatButton>(R.id.textBallHint)?.text =
            DashboardUtil.stringHint(
                Config.dashboardCenter
            )

        requireView().findViewById<FlatButton>(R.id.textTypeLeft)?.text =
            getString(Config.dashboardLeft.textId)
        requireView().findViewById<FlatButton>(R.id.textValueLeft)?.text =
            DashboardUtil.stringValue(Config.dashboardLeft)
        requireView().findViewById<FlatButton>(R.id.textUnitLeft)?.text =
            DashboardUtil.stringUnit(Config.dashboardLeft)

        requireView().findViewById<FlatButton>(R.id.textTypeRight)?.text =
            getString(Config.dashboardRight.textId)
        requireView().findViewById<FlatButton>(R.id.textValueRight)?.text =
            DashboardUtil.stringValue(Config.dashboardRight)
        requireView().findViewById<FlatButton>(R.id.textUnitRight)?.text =
            DashboardUtil.stringUnit(Config.dashboardRight)

        // Hides a side block whose option is `NONE`. For example, `dashboardLeft == NONE` hides
        // the left block while the right block stays visible.
        requireView().findViewById<LinearLayout>(R.id.dashboardLeft)?.visibility =
            if (Config.dashboardLeft == DashboardOption.NONE) View.GONE
            else View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.dashboardRight)?.visibility =
            if (Config.dashboardRight == DashboardOption.NONE) View.GONE
            else View.VISIBLE
        // Reads the visibilities set just above, so it must come after them. The divider shows
        // only when both side blocks are visible; with left `NONE` and right set, it is `GONE`.
        requireView().findViewById<TextView>(R.id.dashboardDivider)?.let {
            it.visibility = if (requireView().findViewById<LinearLayout>(R.id.dashboardLeft)?.visibility == View.VISIBLE &&
                requireView().findViewById<LinearLayout>(R.id.dashboardRight)?.visibility == View.VISIBLE
            ) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
    }

    override fun onHomeClicked(v: View) {
        // Logs before `super`, so the event is recorded before the base class handles the click.
        AnalyticManager.logDashboardInfoSet()
        super.onHomeClicked(v)
    }

    override fun onResume() {
        super.onResume()
        // Restarts the ball animation each time the page resumes.
        requireView().findViewById<ImageView>(R.id.imageBall).let { view ->
            view.startAnimation(
                AnimationUtils.loadAnimation(view.context, R.anim.dashboard_ball_move)
            )
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the reset listener so the title bar no longer calls into this page once its view
        // is gone.
        TitleBar.inst()?.let { titleBar ->
            titleBar.setResetListener(null)
        }
    }
}
