/*
 * Shows a selectable three-row list of genders on top of BaseSettingPage and writes the tapped
 * choice into Config.userProfile immediately. initSettings records the current gender in
 * tempGender and marks the row whose value matches it. A tap needs a network connection; it maps
 * the row id back to a Gender, replaces the profile with a copy holding the new value, and moves
 * the selection mark to that row. Leaving through the home button flags a profile sync only when
 * the gender has changed since the list was built.
 */
package com.galmetia.smartwheel.ui.profile

import android.view.View
import androidx.navigation.Navigation
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.RootActivity
import com.galmetia.smartwheel.data.entities.GeneralSettingItem
import com.galmetia.smartwheel.data.entities.RightIndicator
import com.galmetia.smartwheel.data.entities.SettingItem
import com.galmetia.smartwheel.data.entities.SettingTitle
import com.galmetia.smartwheel.data.entities.TitleBarInfo
import com.galmetia.smartwheel.data.enums.Gender
import com.galmetia.smartwheel.helper.DialogHelper
import com.galmetia.smartwheel.helper.NetworkHelper
import com.galmetia.smartwheel.helper.Utils
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.ui.settings.BaseSettingPage
import com.galmetia.smartwheel.ui.settings.SettingsAdapter
import com.galmetia.smartwheel.ui.theme.AppTheme

class GenderEditPage : BaseSettingPage() {

  private var tempGender: Int? = null

  /**
   * All three rows share this one listener.
   */
  private val mListener =
      object : SettingsAdapter.OnItemListener {
        override fun onItemClicked(view: View, item: SettingItem, position: Int) {
          if (!NetworkHelper.isNetworkAvailable()) {
            activity?.let {
              DialogHelper.showNoDataConnectionDialog(
                  it, getString(R.string.general_error_dialog_title))
            }
            return
          }
          try {
            // Row ids are the enum names set in initSettings, so valueOf maps them back. An
            // unknown id throws, the exception is caught below, and the profile stays unchanged.
            val gender = Gender.valueOf(item.id)
            // With no profile, ?. skips the copy and null is stored back.
            Config.userProfile = Config.userProfile?.copy(gender = gender.value)
            val adapter = settingAdapter
            if (adapter != null) {
              // Every row's mark is cleared before the tapped row is set, so exactly one row shows
              // as selected; then all rows are refreshed.
              for (i in 0 until adapter.getItemCount()) {
                val settingItem: SettingItem? = adapter.getItem(i)
                if (settingItem != null) {
                  settingItem!!.rightIndicator = RightIndicator.Selection(false)
                }
              }
              item.rightIndicator = RightIndicator.Selection(true)
              adapter.notifyItemRangeChanged(0, adapter.getItemCount())
            }
          } catch (e: Exception) {
            L.e("[MeasureUnitPage] onItemClicked: " + e + ", " + Utils.getStackTrace(e))
          }
        }
      }

  override fun setupTitleBar() = TitleBarInfo(R.string.edit_gender_title, AppTheme.LIGHT)

  override fun onResume() {
    super.onResume()
    (activity as RootActivity).changeStatusBarUIColor(true)
  }

  override fun initSettings(): List<SettingItem> {
    // The gender at build time is kept for the comparison in onHomeClicked.
    tempGender = Config.userProfile?.gender
    return arrayListOf(
        GeneralSettingItem.Builder()
            .id(Gender.MALE.name)
            .title(SettingTitle.ContextOnly(getString(Gender.MALE.resId)))
            .rightIndicator(RightIndicator.Selection(Config.userProfile?.gender == Gender.MALE.value))
            .itemListener(mListener)
            .build(),
        GeneralSettingItem.Builder()
            .id(Gender.FEMALE.name)
            .title(SettingTitle.ContextOnly(getString(Gender.FEMALE.resId)))
            .rightIndicator(RightIndicator.Selection(Config.userProfile?.gender == Gender.FEMALE.value))
            .itemListener(mListener)
            .build(),
        GeneralSettingItem.Builder()
            .id(Gender.UNSPECIFIED.name)
            .title(SettingTitle.ContextOnly(getString(Gender.UNSPECIFIED.resId)))
            .rightIndicator(RightIndicator.Selection(Config.userProfile?.gender == Gender.UNSPECIFIED.value))
            .itemListener(mListener)
            .build(),
    )
  }

  override fun onHomeClicked(v: View) {
    // If no profile existed when the list was built, tempGender is null and no sync is flagged.
    tempGender?.let { if (it != Config.userProfile?.gender) Config.profileSyncNeeded = true }
    Navigation.findNavController(v).navigateUp()
  }
}
