/*
 * Drives a sign-in screen: it reads the user-name and password fields, checks them along with
 * network availability and the configured service host, and passes them to SignInViewModel. The
 * view model answers through three observed streams (error, loading and signInState). The page
 * reacts by showing dialogs, running the waiting animation or navigating to another destination.
 * Two text watchers keep a pair of filled flags in step with the fields, and updateInputStatus
 * uses them to dim or restore the main button. In the "pa" build flavor, a long press on the main
 * button fills the fields from developer accounts, and the account switch then cycles through
 * them.
 */
package com.galmetia.smartwheel.ui.oobe

import android.content.Context
import android.graphics.Paint
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation

import com.galmetia.smartwheel.App
import com.galmetia.smartwheel.BuildConfig
import com.galmetia.smartwheel.DevDataProvider
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.data.enums.SignInState
import com.galmetia.smartwheel.helper.DialogHelper
import com.galmetia.smartwheel.helper.NetworkHelper
import com.galmetia.smartwheel.helper.Utils
import com.galmetia.smartwheel.helper.navigateSafe
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.ui.control.FlatButton
import com.galmetia.smartwheel.ui.control.FontEditText
import com.galmetia.smartwheel.ui.control.ImageButton
import com.galmetia.smartwheel.ui.control.Page
import com.galmetia.smartwheel.ui.control.TitleBar
import com.galmetia.smartwheel.ui.control.WaitingView
import com.galmetia.smartwheel.ui.theme.AppTheme
import com.galmetia.smartwheel.viewmodel.SignInViewModel

import javax.inject.Inject

/**
 * onCreate must run before onViewCreated, because the observers registered there read viewModel,
 * which is only assigned after injection.
 */
class SignInPage : Page() {

    /**
     * Filled by App.appComponent.inject in onCreate; it must be set before ViewModelProviders.of
     * reads it, or the lateinit access throws.
     */
    @Inject lateinit var viewModelFactory: ViewModelProvider.Factory

    /**
     * Obtained through ViewModelProviders.of(this, ...), so it is scoped to this page and not to
     * its view.
     */
    private lateinit var viewModel : SignInViewModel

    /**
     * Tracks whether each field holds text; the text watchers set these flags and
     * updateInputStatus uses them as a shortcut.
     */
    private var isEmailFilled = false
    private var isPasswordFilled = false

    /**
     * Position in the developer account list; the account switch keeps it reduced modulo the list
     * size, and the long-click fill reduces it again before indexing.
     */
    private var accountIndex: Int = 0

    /**
     * Reads the raw field text without trimming, so surrounding spaces reach the view model;
     * callers run checkSignIn first.
     */
    private fun attemptToSignIn() {
        val userName = view!!.findViewById<FontEditText>(R.id.user_name).text.toString()
        val password = view!!.findViewById<FontEditText>(R.id.user_password).text.toString()

        viewModel.attemptToSignIn(userName, password)
    }

    /**
     * Runs every check instead of stopping at the first failure, so both fields can show errors
     * and a dialog can appear together; an empty user name with no network returns false, marks
     * the field and shows the no-connection dialog.
     */
    private fun checkSignIn(): Boolean {
        var allChecksPassed = true

        val userName = view!!.findViewById<FontEditText>(R.id.user_name)
        if (userName.text.isNullOrEmpty()) {
            L.e("Login userName is empty")
            userName.error = getString(R.string.error_field_required)
            allChecksPassed = false
        }
        val password = view!!.findViewById<FontEditText>(R.id.user_password)
        if (password.text.isNullOrEmpty()) {
            L.e("Login password is empty")
            password.error = getString(R.string.error_field_required)
            allChecksPassed = false
        }

        if (!NetworkHelper.isNetworkAvailable()) {
            DialogHelper.showNoDataConnectionDialog(mActivity, getString(R.string.signin_fail_title))
            allChecksPassed = false
        }

        // When the configured host equals this fixed string, sign-in is refused, and pressing OK
        // on the dialog leaves the page through navigateUp.
        if (Config.getServiceHost() == "https://unknwn.host") {
                val context = mActivity
                DialogHelper.showInfoDialog(context,
                    getString(R.string.general_error_dialog_title),
                    getString(R.string.server_error_dialog_message), object : DialogHelper.InfoDialogCallback {
                    override fun onOkayClicked() {
                        view?.let { Navigation.findNavController(it).navigateUp() }
                    }
                })
            allChecksPassed = false
        }

        return allChecksPassed
    }

    /**
     * Only the alpha of the main button changes, so the button stays clickable and checkSignIn is
     * what blocks an empty submit. When both flags are true the text check is skipped; otherwise
     * the fields are re-read directly, so a stale flag cannot keep the button dimmed. Example:
     * flags (true, false) with the password field holding "x" fall through to clear the errors and
     * set alpha 1.0.
     */
    private fun updateInputStatus() {
        if (!isEmailFilled || !isPasswordFilled) {
            val userName = view!!.findViewById<FontEditText>(R.id.user_name).text
            val password = view!!.findViewById<FontEditText>(R.id.user_password).text
            if (userName.isNullOrEmpty() || password.isNullOrEmpty()) {
                view!!.findViewById<FlatButton>(R.id.button_main)?.alpha = 0.25f
                return
            }
        }

        view!!.findViewById<FontEditText>(R.id.user_name).error = null
        view!!.findViewById<FontEditText>(R.id.user_password).error = null
        view!!.findViewById<FlatButton>(R.id.button_main)?.alpha = 1.0f
    }

    /**
     * Hides the keyboard using the window token of the input container before navigating up, then
     * returns true.
     */
    private val homeListener = object : TitleBar.HomeListener {
        override fun onHomeClick(view: View?): Boolean {
            val inputMethodManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(this@SignInPage.view!!.findViewById<RelativeLayout>(R.id.sign_in_input_view)?.applicationWindowToken, 0)
            this@SignInPage.view?.let { Navigation.findNavController(it).navigateUp() }
            return true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        App.appComponent.inject(this)
        viewModel = ViewModelProviders.of(this, viewModelFactory).get(SignInViewModel::class.java)
    }

    /**
     * Configures the shared title bar and registers homeListener each time the view is built;
     * onDestroyView unregisters the same instance, so the two calls must stay paired. Any dialog
     * still open is dismissed here as well.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        TitleBar.inst()?.let {  titleBar ->
            titleBar.setTitle(getString(R.string.signin_title), AppTheme.LIGHT, TitleBar.HomeButton.BACK)
            titleBar.registerHomeListener(homeListener)
            titleBar.setDividerVisibility(false)
            titleBar.show()
        }

        DialogHelper.dismiss()

        return inflater.inflate(R.layout.page_sign_in, container, false)
    }

    /**
     * Removes the listener before the view goes away, so the title bar does not keep calling into
     * a page without a view.
     */
    override fun onDestroyView() {
        TitleBar.inst()?.let {
            it.unregisterHomeListener(homeListener)
        }

        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        L.d(TAG, "onPause")
    }

    /**
     * On each resume the user name is prefilled from Config.registeredEmail and the password is
     * cleared. registeredEmail is then emptied, so the stored address is used only once and a
     * later resume shows an empty user name. The button state is refreshed last.
     */
    override fun onResume() {
        super.onResume()
        L.d(TAG, "onResume")

        view!!.findViewById<FontEditText>(R.id.user_name).setText(Config.registeredEmail)
        view!!.findViewById<FontEditText>(R.id.user_password).setText("")

        Config.registeredEmail = ""

        updateInputStatus()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The flag follows whether the field is empty after each edit, including the setText calls
        // in onResume and in the developer fill.
        this.view!!.findViewById<FontEditText>(R.id.user_name).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s == null || s.isEmpty()) {
                    isEmailFilled = false
                } else if (s.isNotEmpty()) {
                    isEmailFilled = true
                }

                updateInputStatus()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        this.view!!.findViewById<FontEditText>(R.id.user_password).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s == null || s.isEmpty()) {
                    isPasswordFilled = false
                } else if (s.isNotEmpty()) {
                    isPasswordFilled = true
                }

                updateInputStatus()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // The Done action on the password keyboard clears focus and hides the keyboard, then runs
        // the same check-and-submit path as the main button. It returns false, so the action is
        // not reported as consumed.
        this.view!!.findViewById<FontEditText>(R.id.user_password)
            .setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        view!!.clearFocus()
                        val inputMethodManager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)

                        if (checkSignIn()) {
                            attemptToSignIn()
                        }
                    }

                    return false
                }
            })

        // ORing the underline flag keeps the paint flags already set. A click hides the keyboard
        // and opens Config.urlForgotPassword in the web page destination.
        this.view!!.findViewById<FlatButton>(R.id.forget_password)?.let {
            it.paintFlags = it.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            it.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    val inputMethodManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputMethodManager.hideSoftInputFromWindow(this@SignInPage.view!!.findViewById<RelativeLayout>(R.id.sign_in_input_view)?.applicationWindowToken, 0)

                    val nextPageNavDirection = SignInPageDirections.actionSignInToBaseWeb(getString(R.string.forget_pwd_title), Config.urlForgotPassword)
                    Navigation.findNavController(view!!).navigateSafe(nextPageNavDirection)
                }
            })
        }

        this.view!!.findViewById<FlatButton>(R.id.button_main)?.let {
            it.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (checkSignIn())
                        attemptToSignIn()
                }
            })
            // Developer shortcut: reveal the flavor/account switch and fill in a test account
            it.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(view: View?): Boolean {
                    // Outside the "pa" flavor nothing happens and false is returned, so the long
                    // press is not consumed.
                    if (BuildConfig.FLAVOR == "pa") {
                        this@SignInPage.view!!.findViewById<RadioGroup>(R.id.flavor_view)?.visibility = View.VISIBLE
                        this@SignInPage.view!!.findViewById<ImageButton>(R.id.account_switch)?.visibility = View.VISIBLE

                        // If keyOfTheLock is null the size falls back to 1 and the safe-call chain
                        // sets both fields to null text. With three accounts and accountIndex 4,
                        // the index used is 4 % 3 = 1.
                        val accountSize = DevDataProvider.inst(view!!.context).keyOfTheLock?.size?: 1
                        this@SignInPage.view!!.findViewById<FontEditText>(R.id.user_name).setText(DevDataProvider.inst(view.context).keyOfTheLock?.get(accountIndex % accountSize)?.username)
                        this@SignInPage.view!!.findViewById<FontEditText>(R.id.user_password).setText(DevDataProvider.inst(view.context).keyOfTheLock?.get(accountIndex % accountSize)?.password)

                        // Selects the pa option in the flavor group that the same long press just
                        // made visible.
                        this@SignInPage.view!!.findViewById<RadioButton>(R.id.button_pa)?.isChecked = true

                        L.w(TAG, "update input status on main long click")
                        updateInputStatus()

                        return true
                    }

                    return false
                }
            })
        }

        // The index advances before the fields are filled, so the first tap after a long-click
        // shows the next account; with three accounts the index goes 0→1 and wraps from 2 to 0.
        this.view!!.findViewById<ImageButton>(R.id.account_switch)?.let {
            it.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    if (BuildConfig.FLAVOR == "pa") {
                        val accountSize = DevDataProvider.inst(view!!.context).keyOfTheLock?.size ?: 1
                        accountIndex = (accountIndex + 1) % accountSize

                        this@SignInPage.view!!.findViewById<FontEditText>(R.id.user_name).setText(DevDataProvider.inst(view.context).keyOfTheLock?.get(accountIndex)?.username)
                        this@SignInPage.view!!.findViewById<FontEditText>(R.id.user_password).setText(DevDataProvider.inst(view.context).keyOfTheLock?.get(accountIndex)?.password)
                    }
                }
            })
        }

        // Observers are bound to viewLifecycleOwner, so they are removed when the view is
        // destroyed and added again on the next onViewCreated.
        viewModel.run {
            // Every error value shows the same no-connection dialog; the value itself is only
            // logged.
            error.observe(viewLifecycleOwner, Observer { error ->
                L.d(TAG, "error observe > error=$error")
                DialogHelper.showNoDataConnectionDialog(mActivity, getString(R.string.signin_fail_title))
            })
            // Starts or stops the waiting animation to match the loading flag.
            loading.observe(viewLifecycleOwner, Observer { loading ->
                if (loading)
                    this@SignInPage.view!!.findViewById<WaitingView>(R.id.waiting_view).start()
                else
                    this@SignInPage.view!!.findViewById<WaitingView>(R.id.waiting_view).stop()
            })
            signInState.observe(viewLifecycleOwner, Observer { state ->
                L.d(TAG, "signInState observe > state=$state")
                when (state) {
                    // Both success paths dismiss any open dialog before navigating away.
                    SignInState.SIGNIN_TO_ROOT -> {
                        DialogHelper.dismiss()

                        val nextPageNavDirection = SignInPageDirections.actionSignInToRoot()
                        Navigation.findNavController(view).navigateSafe(nextPageNavDirection)
                    }
                    SignInState.SIGNIN_TO_EULA -> {
                        DialogHelper.dismiss()

                        // Opens the EULA destination with its argument set to true.
                        val nextPageNavDirection = SignInPageDirections.actionSignInToEula(true)
                        Navigation.findNavController(view).navigateSafe(nextPageNavDirection)
                    }
                    // When user data cannot be fetched, the UI is logged out through Utils and the
                    // page navigates back.
                    SignInState.GET_USER_DATA_FAILURE -> {
                        Utils.doLogoutInUi()
                        Navigation.findNavController(view).navigateUp()
                    }
                    // The view model is reset only after the user presses OK on the login failure
                    // dialog.
                    SignInState.AUTHENTICATION_ERROR -> {
                        DialogHelper.showLoginFailDialog(mActivity, object: DialogHelper.InfoDialogCallback {
                            override fun onOkayClicked() {
                                viewModel.reset()
                            }
                        })
                    }
                    // Only the positive choice opens Config.urlSendVerify in the web page
                    // destination; the negative choice does nothing.
                    SignInState.NEED_EMAIL_VERIFICATION -> {
                        DialogHelper.showNeedEmailVerificationDialog(mActivity, object : DialogHelper.YesNoDialogCallback{
                            override fun onPositiveClicked() {
                                val nextPageNavDirection = SignInPageDirections.actionSignInToBaseWeb(getString(R.string.email_confirm_title), Config.urlSendVerify)
                                Navigation.findNavController(view).navigateSafe(nextPageNavDirection)
                            }

                            override fun onNegativeClicked() {
                            }

                        })
                    }
                    SignInState.INVALID_APP_VERSION -> {
                        // Shown with a null callback, so no action follows the dialog.
                        DialogHelper.showInvalidAppVersionDialog(mActivity, null)
                    }
                    SignInState.UNKNOWN_ERROR -> {
                        DialogHelper.showNoDataConnectionDialog(mActivity, getString(R.string.signin_fail_title))
                    }
                    else -> {
                        // Any other state, including an initial one, is only logged.
                        L.d(TAG, "signInState observe > no handle")
                    }
                }
            })
        }
    }

    companion object {
        const val TAG = "SignInPage"

        /**
         * Builds the page with no arguments, so all of its state comes from onCreate and
         * onViewCreated.
         */
        fun newInstance(): SignInPage {
            return SignInPage()
        }
    }
}
