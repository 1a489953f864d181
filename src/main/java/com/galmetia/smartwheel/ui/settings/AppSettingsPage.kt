/*
 * Builds the app-level settings screen with a version row, a consent row and a sign-out row. One
 * shared click listener handles all three rows and chooses what to do by the row id. Row ids are
 * the AppItem enum names, so the listener's when branches must match them exactly. Consent opens
 * its own settings screen. Sign-out first asks for confirmation, then logs out, returns to the
 * root destination and cancels the charge alarm.
 */
package com.galmetia.smartwheel.ui.settings

import android.view.View
import androidx.annotation.StringRes
import androidx.navigation.Navigation
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.data.entities.GeneralSettingItem
import com.galmetia.smartwheel.data.entities.RightIndicator
import com.galmetia.smartwheel.data.entities.SettingItem
import com.galmetia.smartwheel.data.entities.SettingTitle
import com.galmetia.smartwheel.data.entities.TitleBarInfo
import com.galmetia.smartwheel.helper.DialogHelper
import com.galmetia.smartwheel.helper.Utils
import com.galmetia.smartwheel.helper.navigateSafe
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.ui.theme.AppTheme
import com.galmetia.smartwheel.utils.ChargeAlarmReceiver

class AppSettingsPage : BaseSettingPage() {
    /**
     * Each entry pairs a row with its label resource. The entry's name serves as the row id set in
     * initSettings and matched in onItemClicked.
     */
    enum class AppItem(@StringRes val resId: Int) {
        APP_SETTING_VERSION(R.string.settings_app_version),
        APP_SETTING_CONSENT(R.string.settings_app_consent),
        APP_SIGN_OUT(R.string.settings_signout),
        ;
    }

    companion object {
        private const val TAG = "AppSettingsPage"
        fun newInstance() = AppSettingsPage()
    }

    /**
     * BaseSettingPage.onViewCreated calls this, and the list order is the display order. The
     * version row uses a ContextWithHint title, with a fixed version string as the text and the
     * label as the hint. It has an Empty indicator because clicking it does nothing.
     */
    override fun initSettings(): List<SettingItem> {
        return arrayListOf(
            GeneralSettingItem.Builder()
                .id(AppItem.APP_SETTING_VERSION.name)
                .title(
                    SettingTitle.ContextWithHint(
                        "1.2.1.1.0",
                        getString(AppItem.APP_SETTING_VERSION.resId)
                    )
                )
                .rightIndicator(RightIndicator.Empty)
                .itemListener(mListener)
                .build(),
            GeneralSettingItem.Builder()
                .id(AppItem.APP_SETTING_CONSENT.name)
                .title(SettingTitle.ContextOnly(getString(AppItem.APP_SETTING_CONSENT.resId)))
                .rightIndicator(RightIndicator.Arrow())
                .itemListener(mListener)
                .build(),
            GeneralSettingItem.Builder()
                .id(AppItem.APP_SIGN_OUT.name)
                .title(SettingTitle.ContextOnly(getString(AppItem.APP_SIGN_OUT.resId)))
                .itemListener(mListener)
                .rightIndicator(RightIndicator.Arrow())
                .build(),
        )
    }

    /**
     * This is initialized at construction, before onViewCreated calls initSettings. Rows therefore
     * never get a null listener, even though this property is declared below that method.
     */
    private val mListener = object: SettingsAdapter.OnItemListener {
        override fun onItemClicked(view: View, item: SettingItem, position: Int) {
            try {
                // Ids with no matching branch, including the version row, fall through to the
                // empty else branch.
                when(item.id) {
                    AppItem.APP_SIGN_OUT.name -> {
                        // Nothing happens until the user confirms in the dialog, and a negative
                        // answer does nothing.
                        DialogHelper.showLogoutDialog(
                            mActivity,
                            object: DialogHelper.YesNoDialogCallback {
                                override fun onPositiveClicked() {
                                    // Logout runs first, then navigation to the root using the
                                    // clicked view's nav controller, then the charge alarm is
                                    // cancelled with that view's context.
                                    Utils.doLogoutInUi()
                                    val navController = Navigation.findNavController(view)
                                    navController.navigateSafe(AppSettingsPageDirections.actionAppSettingsToRoot())
                                    ChargeAlarmReceiver.cancelAlarm(view.context)
                                }

                                override fun onNegativeClicked() {}
                            }
                        )
                    }
                    // Consent needs no confirmation and navigates straight away through the
                    // generated action.
                    AppItem.APP_SETTING_CONSENT.name -> {
                        val navController = Navigation.findNavController(view)
                        navController.navigateSafe(AppSettingsPageDirections.actionAppSettingsToConsentSettings())
                    }
                    else -> {
                    }
                }
            } catch (e: Exception) {
                // Any exception thrown while handling the click, such as from finding the nav
                // controller, is logged with its stack trace instead of propagating.
                L.e(TAG, "onItemClicked: $e, ${Utils.getStackTrace(e)}")
            }
        }
    }

    /**
     * The title bar shows the app settings label on the light theme.
     */
    override fun setupTitleBar() = TitleBarInfo(R.string.settings_app, AppTheme.LIGHT)
}
