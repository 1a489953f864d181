/*
 * Lets the user pick a birthday with a DatePicker and saves it to the profile held in Config. When
 * the view is created, the page reads Config.userProfile and starts the picker at the stored
 * birthday. Each date the user picks is written back into that profile reference as a yyyy-MM-dd
 * string. Saving needs a network connection; it stores the profile in Config and flags a sync when
 * the birthday differs from the one captured at view creation.
 */
package com.galmetia.smartwheel.ui.profile

import android.os.Bundle
import android.view.View
import android.widget.DatePicker
import androidx.navigation.Navigation
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.RootActivity
import com.galmetia.smartwheel.data.entities.TitleBarInfo
import com.galmetia.smartwheel.helper.DialogHelper
import com.galmetia.smartwheel.helper.NetworkHelper
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.model.UserProfile
import com.galmetia.smartwheel.ui.TitleBarPage
import com.galmetia.smartwheel.ui.control.MultiFontTextView
import com.galmetia.smartwheel.ui.theme.AppTheme
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

class BirthdayEditPage : TitleBarPage() {
  override fun layoutResId() = R.layout.page_edit_birthday
  private var tempBirthday: String? = null

  override fun setupTitleBar() = TitleBarInfo(R.string.edit_birthday_title, AppTheme.LIGHT)

  override fun onResume() {
    super.onResume()
    (activity as RootActivity).changeStatusBarUIColor(true)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    val userProfile: UserProfile? = Config.userProfile
    // If the birthday cannot be parsed, the error is logged and the picker starts at today
    // instead.
    val dateTime: DateTime =
        try {
          DateTime.parse(userProfile?.birthday)
        } catch (e: Exception) {
          L.e(TAG, "bad birthday format: ${userProfile?.birthday}")
          DateTime.now()
        }
    requireView().findViewById<MultiFontTextView>(R.id.text_birthday)?.let {
      it.text = userProfile?.birthdayDisplayString
    }

    requireView().findViewById<DatePicker>(R.id.date_picker_birthday)?.let {
      it.requestFocus()
      val now = DateTime.now()
      // Setting the maximum to now keeps the user from picking a future birthday.
      it.maxDate = now.millis
      it.init(
          dateTime.year,
          dateTime.monthOfYear - 1,
          dateTime.dayOfMonth,
          object : DatePicker.OnDateChangedListener {
            override fun onDateChanged(
                view: DatePicker?,
                year: Int,
                monthOfYear: Int,
                dayOfMonth: Int
            ) {
              val updatedDateTime = DateTime(year, monthOfYear + 1, dayOfMonth, 0, 0)
              userProfile?.apply { birthday = updatedDateTime.toString("yyyy-MM-dd") }
              requireView().findViewById<MultiFontTextView>(R.id.text_birthday)?.let {
                it.text = updatedDateTime.toString(DateTimeFormat.longDate())
              }
            }
          })
    }

    requireView().findViewById<MultiFontTextView>(R.id.button_save)?.setOnClickListener {
      if (!NetworkHelper.isNetworkAvailable()) {
        activity?.let {
          DialogHelper.showNoDataConnectionDialog(it, getString(R.string.general_error_dialog_title))
        }
        return@setOnClickListener
      }
      Config.userProfile = userProfile
      L.d(TAG, "save userProfile = $userProfile")
      // A sync is flagged only when a birthday was captured and the saved value differs from it.
      tempBirthday?.let { if (it != Config.userProfile?.birthday) Config.profileSyncNeeded = true }
      Navigation.findNavController(it).navigateUp()
    }

    // This is captured after the picker is set up but before any user change, so it holds the
    // birthday as it was on entry.
    tempBirthday = Config.userProfile?.birthday
  }

  companion object {
    private const val TAG = "BirthdayEditPage"
  }
}
