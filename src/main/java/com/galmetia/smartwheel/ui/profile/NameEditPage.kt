/*
 * Lets the user edit their nickname, starting from the value in Config.userProfile, and save it
 * back there. onViewCreated fills and focuses the field, opens the keyboard and wires the text
 * watcher, the keyboard Done action and the save button. updateInputStatus enables the save button
 * only while the field is not empty. onResume calls it because setting the initial text does not.
 * onClick saves the name, flags a profile sync if the name changed, and navigates back.
 */
package com.galmetia.smartwheel.ui.profile

import android.os.Bundle
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.navigation.Navigation
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.RootActivity
import com.galmetia.smartwheel.data.entities.TitleBarInfo
import com.galmetia.smartwheel.helper.DialogHelper
import com.galmetia.smartwheel.helper.NetworkHelper
import com.galmetia.smartwheel.helper.Utils
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.ui.TitleBarPage
import com.galmetia.smartwheel.ui.control.FlatButton
import com.galmetia.smartwheel.ui.control.FontEditText
import com.galmetia.smartwheel.ui.theme.AppTheme

class NameEditPage : TitleBarPage(), View.OnClickListener {

    override fun setupTitleBar(): TitleBarInfo? =
        TitleBarInfo(titleRes = R.string.edit_name_title, appTheme = AppTheme.LIGHT)

    override fun layoutResId(): Int = R.layout.page_edit_name

    /**
     * Nickname as it was when the view was created; onClick compares the saved name against it. It
     * stays null when there is no profile, so no sync is flagged in that case.
     */
    private var tempName: String? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // get current user profile
        val userProfile = Config.userProfile

        // show user name if exist
        requireView().findViewById<FontEditText>(R.id.edittext_user_name)?.requestFocus()
        // Focus is requested on the previous line so the keyboard opens for this field.
        Utils.showKeyboard(requireView().findViewById<FontEditText>(R.id.edittext_user_name))
        // The text is filled in before the watcher is added, so this does not trigger
        // updateInputStatus. onResume sets the button state instead. With no nickname, the
        // profile_name string is shown as a hint.
        requireView().findViewById<FontEditText>(R.id.edittext_user_name)?.text =
            SpannableStringBuilder(userProfile?.nickName ?: "")
        requireView().findViewById<FontEditText>(R.id.edittext_user_name)?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun afterTextChanged(p0: Editable?) {
                updateInputStatus()
            }
        })
        requireView().findViewById<FontEditText>(R.id.edittext_user_name)
            ?.setOnEditorActionListener { textView, actionId, keyEvent ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (requireView().findViewById<FlatButton>(R.id.button_save)?.isEnabled == true) {
                        requireView().clearFocus()
                        onClick(requireView().findViewById(R.id.button_save))
                    }
                }
                // Returning true consumes every editor action, so the IME never runs its own
                // default handling.
                return@setOnEditorActionListener true
            }

        requireView().findViewById<FlatButton>(R.id.button_save)?.setOnClickListener(this)

        tempName = userProfile?.nickName
    }

    override fun onResume() {
        super.onResume()

        // update save button status first
        updateInputStatus()

        (activity as RootActivity).changeStatusBarUIColor(true)
    }

    override fun onDestroyView() {
        // The keyboard is hidden before super.onDestroyView(), while requireView() still returns
        // the view.
        Utils.hideKeyboard(requireView().findViewById<FontEditText>(R.id.edittext_user_name))
        super.onDestroyView()
    }

    override fun onClick(v: View?) {
        // When offline, a dialog is shown and the method returns early, so nothing is saved and
        // the page stays open.
        if (!NetworkHelper.isNetworkAvailable()) {
            activity?.let {
                DialogHelper.showNoDataConnectionDialog(it, getString(R.string.general_error_dialog_title))
            }
            return
        }

        // update user profile
        val userProfile = Config.userProfile
        // If Config.userProfile is null, nothing is written, and null is assigned back on the next
        // line.
        userProfile?.nickName = requireView().findViewById<FontEditText>(R.id.edittext_user_name)?.text.toString()
        Config.userProfile = userProfile

        // check if change user profile is needed
        tempName?.let {
            // If tempName is "Ann" and "Anna" is saved, the flag becomes true. If the name is
            // unchanged, the flag is left as it was, not reset to false.
            if (it != Config.userProfile?.nickName) Config.profileSyncNeeded = true
        }

        // back to previous page
        v?.let { Navigation.findNavController(it).navigateUp() }
    }

    private fun updateInputStatus() {
        val text: CharSequence? = requireView().findViewById<FontEditText>(R.id.edittext_user_name)?.text

        // Deleting every character makes the button translucent (0.25) and disabled. Typing any
        // character restores it to full alpha and enabled.
        requireView().findViewById<FlatButton>(R.id.button_save)?.alpha = if ((text.isNullOrEmpty())) 0.25f else 1.0f
        requireView().findViewById<FlatButton>(R.id.button_save)?.isEnabled = !((text.isNullOrEmpty()))
    }
}
