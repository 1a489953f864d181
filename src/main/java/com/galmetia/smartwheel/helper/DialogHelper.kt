/*
 * Creates and shows the app's dialogs from a single shared object. Each new* method builds a
 * YesNoDialog, InfoDialog, ErrorCodeDialog or RideSummaryDialog fragment and wires its buttons,
 * but does not show it. Each show* method first calls dismiss() and then stores the new fragment
 * in one of the nullable fields. It then shows that fragment through the activity's
 * supportFragmentManager with the tag "Dialog". Because these fields live in an object, they are
 * shared across every caller and every activity. The location-service AlertDialog is tracked apart
 * from them, and dismiss() never touches it.
 */
package com.galmetia.smartwheel.helper

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.LocationManager
import android.provider.Settings
import android.view.Gravity
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.ui.control.ErrorCodeDialog
import com.galmetia.smartwheel.ui.control.InfoDialog
import com.galmetia.smartwheel.ui.control.ProgressDialog
import com.galmetia.smartwheel.ui.control.RideSummaryDialog
import com.galmetia.smartwheel.ui.control.YesNoDialog

// 統一管理 Dialog
object DialogHelper {

    private const val TAG = "DialogHelper"

    /**
     * Implemented by callers of the two-button dialogs. In every wired two-button handler here,
     * the helper's dismiss() runs before the callback method. Any show* call made inside the
     * callback therefore opens a dialog that stays open.
     */
    interface YesNoDialogCallback {
        fun onPositiveClicked()

        fun onNegativeClicked()
    }

    /**
     * Called from single-button info dialogs, after dismiss() has closed the tracked fragments.
     */
    interface InfoDialogCallback {
        fun onOkayClicked()
    }

    /**
     * Receives the type and code that the ErrorCodeDialog held when its positive button was
     * clicked.
     */
    interface ErrorDialogCallback {
        fun onTryClicked(errorType: Int, errorCode: Int)
    }

    /**
     * Its only method runs before the ride summary fragment closes, unlike the other callbacks
     * here.
     */
    interface RideSummeryCallback {
        fun onConfirmClicked()
    }

    /**
     * Each field holds the fragment last shown through the matching show* method, and dismiss()
     * clears each one it closes. This one is set only by showProgressDialog2, while yesNoDialog
     * and infoDialog are shared by several show* methods.
     */
    private var progressDialog: DialogFragment? = null
    private var yesNoDialog: DialogFragment? = null
    private var infoDialog: DialogFragment? = null
    private var errorCodeDialog: DialogFragment? = null

    /**
     * Kept separate from the fragment fields so that dismiss() and the show* methods leave it
     * open. It is cleared only by its own dismiss listener.
     */
    private var locationServiceDialog: AlertDialog? = null

    private var rideSummaryDialog: DialogFragment? = null

    /**
     * Both buttons share one listener, so that listener must tell them apart by the `which`
     * argument. Any earlier location dialog is dismissed first, so that two of them never stack.
     */
    private fun showLocationServiceDialog(
        context: Activity?, message: String,
        okListener: DialogInterface.OnClickListener
    ) {
        if (locationServiceDialog != null) {
            locationServiceDialog!!.dismiss()
        }
        if (context != null) {
            locationServiceDialog = AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .create()
            // The dialog is captured in a local value for two reasons. The identity check in the
            // dismiss listener needs it, so that closing an older dialog never clears a newer one
            // that has already replaced it in the field. The lifecycle observer also needs it, to
            // dismiss this exact dialog when a LifecycleOwner activity reaches ON_DESTROY.
            val shown = locationServiceDialog!!
            shown.setOnDismissListener { if (locationServiceDialog === shown) locationServiceDialog = null }
            (context as? LifecycleOwner)?.lifecycle?.addObserver(LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY) shown.dismiss()
            })
        }
        locationServiceDialog?.show()
    }

    /**
     * Returns true only when both the GPS and the network providers are enabled. Otherwise it
     * shows the dialog and returns false. If the system service is not a LocationManager, both
     * flags are null, and `null == true` is false. For example, GPS on and network off gives false
     * and shows the dialog.
     */
    fun checkLocationService(context: Activity): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        val gpsEnabled = locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val networkEnabled = locationManager?.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

        if (gpsEnabled == true && networkEnabled == true) {
            L.d(TAG, " checkLocationService: is enable (gps&network)")
            return true
        }

        // The message comes from a string resource, and the listener either opens the system
        // location settings or only logs the click.
        showLocationServiceDialog(context,
            context.getString(R.string.ble_location_share_error),
            DialogInterface.OnClickListener { _, which ->
                when (which) {
                    // Starts the location source settings screen, and the result is not checked
                    // here. Callers must call checkLocationService again to learn whether the user
                    // enabled the providers.
                    DialogInterface.BUTTON_POSITIVE -> {
                        L.d(TAG, " showLocationServiceDialog.BUTTON_POSITIVE")
                        val locationIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                        locationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        context.startActivity(locationIntent)
                    }

                    DialogInterface.BUTTON_NEGATIVE -> {
                        L.d(TAG, " showLocationServiceDialog.BUTTON_NEGATIVE")
                    }
                }
            })
        // The logged values may be null, which means no LocationManager was obtained.
        L.d(TAG,
            " checkLocationService: gpsEnabled: $gpsEnabled, networkEnabled: $networkEnabled, show Location dialog")
        return false
    }

    /**
     * Closes every tracked fragment and then nulls each field, so a repeated call does nothing. It
     * is the call that all the click handlers and show* methods use. dismissAllowingStateLoss lets
     * the close happen even after the activity has saved its state. One try covers all five steps,
     * so an exception stops the remaining steps and is only logged.
     */
    fun dismiss() {
        L.d(TAG, "dismiss")
        try {
            if (null != infoDialog) {
                infoDialog!!.dismissAllowingStateLoss()
                infoDialog = null
            }

            if (null != yesNoDialog) {
                yesNoDialog!!.dismissAllowingStateLoss()
                yesNoDialog = null
            }

            if (null != progressDialog) {
                progressDialog!!.dismissAllowingStateLoss()
                progressDialog = null
            }

            if (null != errorCodeDialog) {
                errorCodeDialog!!.dismissAllowingStateLoss()
                errorCodeDialog = null
            }
            if (null != rideSummaryDialog) {
                rideSummaryDialog!!.dismissAllowingStateLoss()
                rideSummaryDialog = null
            }
        } catch (e: Exception) {
            L.w(TAG, "dismiss fail $e")
        }
    }

    /**
     * Builds, but does not show, a two-button dialog whose positive text is OK and whose negative
     * text is Contact us. Either click runs dismiss() and then the matching callback method. If
     * the callback is null, the click only closes the dialog.
     */
    fun newCriticalErrorDialog(
        activity: FragmentActivity, callback: YesNoDialogCallback?
    ): DialogFragment? {
        val title = activity.getString(R.string.critical_protected_mode_warning_title)
        val description = activity.getString(R.string.critical_protected_mode_warning_msg)
        val fragment = YesNoDialog.newInstance(
            title,
            description,
            activity.getString(R.string.general_ok_btn),
            activity.getString(R.string.general_contact_us_btn)
        )
        // A cancelable fragment can be closed with back or an outside touch. Neither click
        // listener runs then, so the callback is not called.
        fragment.isCancelable = true
        fragment.setPositiveClickListener(View.OnClickListener {
            // dismiss() closes every tracked dialog, not only this one, because the helper keeps
            // no per-dialog link.
            dismiss()
            callback?.onPositiveClicked()
        })
        fragment.setNegativeClickListener(View.OnClickListener {
            dismiss()
            callback?.onNegativeClicked()
        })
        return fragment
    }

    /**
     * Error Code dialog
     */
    fun newErrorCodeDialog(callback: ErrorDialogCallback?): DialogFragment? {
        // Only the positive button is wired here. Cancelling the fragment closes it without
        // calling onTryClicked.
        val fragment = ErrorCodeDialog.newInstance()
        fragment.isCancelable = true
        fragment
            .setPositiveClickListener(View.OnClickListener {
                // The error type and code are read while the fragment is still open, before
                // dismiss() closes it. The callback runs last, so a dialog opened from
                // onTryClicked through this helper stays open.
                val errorType = fragment.getErrorType()
                val errorCode = fragment.getErrorCode()
                dismiss()
                callback?.onTryClicked(errorType, errorCode)
            })

        return fragment
    }

    /**
     * OK only dialog
     */
    fun newInfoDialog(
        title: String, description: String, callback: InfoDialogCallback?
    ): DialogFragment? {
        // Cancelability is left as InfoDialog sets it. The callback, if any, runs after dismiss().
        val fragment = InfoDialog.newInstance(title, description)
        fragment.setOnClickListener(View.OnClickListener {
            dismiss()
            callback?.onOkayClicked()
        })
        return fragment
    }

    fun newInvalidAppVersionDialog(
        activity: FragmentActivity, cb: InfoDialogCallback?
    ): DialogFragment? {
        val title = activity.getString(R.string.signin_fail_title)
        // This text is a fixed literal and is not read from resources, unlike the title.
        val description = "Please update your app"
        val fragment = InfoDialog.newInstance(title, description)
        fragment.setOnClickListener(View.OnClickListener {
            dismiss()
            cb?.onOkayClicked()
        })
        return fragment
    }

    fun newLoginFailDialog(
        activity: FragmentActivity, cb: InfoDialogCallback?
    ): DialogFragment? {
        val title = activity.getString(R.string.signin_fail_title)
        val description = activity.getString(R.string.signin_fail_description)
        // The two extra arguments are passed straight to InfoDialog.newInstance. The click wiring
        // is the same as in the other info dialogs.
        val fragment = InfoDialog.newInstance(title, description, false, true)
        fragment.setOnClickListener(View.OnClickListener {
            dismiss()
            cb?.onOkayClicked()
        })
        return fragment
    }

    fun newLogoutDialog(
        activity: FragmentActivity, callback: YesNoDialogCallback?
    ): DialogFragment? {
        val title = activity.getString(R.string.product_name)
        val description = activity.getString(R.string.signout_confirm_dialog_msg)
        val fragment = YesNoDialog.newInstance(
            title,
            description,
            activity.getString(R.string.general_yes_btn),
            activity.getString(R.string.general_no_btn)
        )
        fragment.isCancelable = true
        fragment.setPositiveClickListener(View.OnClickListener {
            dismiss()
            callback?.onPositiveClicked()
        })
        fragment.setNegativeClickListener(View.OnClickListener {
            dismiss()
            callback?.onNegativeClicked()
        })
        return fragment
    }

    /**
     * Here the callback parameter is non-null. The positive button, labelled resend, calls
     * onPositiveClicked. The negative button only dismisses and never calls onNegativeClicked.
     */
    fun newNeedEmailVerificationDialog(
        activity: FragmentActivity,
        cb: YesNoDialogCallback
    ): DialogFragment? {
        val title = activity.getString(R.string.signin_fail_title)
        val description = activity.getString(R.string.signin_fail_not_verify)
        val fragment = YesNoDialog.newInstance(
            title,
            description,
            activity.getString(R.string.general_resend_btn),
            activity.getString(R.string.general_cancel_btn)
        )
        // Closes the tracked dialogs before asking the caller to resend.
        fragment.setPositiveClickListener(View.OnClickListener {
            dismiss()
            cb.onPositiveClicked()
        })
        fragment.setNegativeClickListener(View.OnClickListener {
            dismiss()
        })
        return fragment
    }

    /**
     * Builds a one-button network warning whose click only dismisses. The caller gets no callback.
     */
    fun newNoDataConnectionDialog(activity: FragmentActivity, title: String): DialogFragment? {
        val msg = activity.getString(R.string.network_warning_msg)
        val fragment = InfoDialog.newInstance(
            title,
            msg
        )
        fragment.setOnClickListener(View.OnClickListener {
            dismiss()
        })
        return fragment
    }

    /**
     * isAlert defaults to true here, while it defaults to false in the top/bottom and yes/no
     * builders. negativeButtonText may be null, and it is passed to YesNoDialog as is.
     * Cancelability is not changed here.
     */
    fun newRetryDialog(
        title: String,
        description: String,
        positiveButtonText: String,
        negativeButtonText: String?,
        isAlert: Boolean = true,
        callback: YesNoDialogCallback?
    ): DialogFragment? {
        val fragment = YesNoDialog.newInstance(
            title,
            description,
            positiveButtonText,
            negativeButtonText,
            isAlert
        )
        fragment.setPositiveClickListener(View.OnClickListener {
            dismiss()
            callback?.onPositiveClicked()
        })
        fragment.setNegativeClickListener(View.OnClickListener {
            dismiss()
            callback?.onNegativeClicked()
        })
        return fragment
    }

    /**
     * The confirm callback runs first. Then only this fragment is closed through
     * fragment.dismiss(), not through the helper's dismiss(). The rideSummaryDialog field
     * therefore keeps its reference until the next dismiss() call. A show* call made inside the
     * callback runs dismiss() first, and that also closes this fragment.
     */
    fun newRideSummaryDialog(callback: RideSummeryCallback?): DialogFragment? {
        val fragment = RideSummaryDialog.newInstance()
        fragment.isCancelable = true
        fragment
            .setPositiveClickListener(View.OnClickListener {
                callback?.onConfirmClicked()
                fragment.dismiss()
            })

        return fragment
    }

    /**
     * Same wiring as newYesNoDialog, but the negative label may be null and each click is logged.
     * The gravity default of Gravity.CENTER is passed to YesNoDialog.
     */
    fun newTopBottomDialog(
        title: String,
        description: String,
        positive: String,
        negative: String?,
        isAlert: Boolean = false,
        gravity: Int = Gravity.CENTER,
        callback: YesNoDialogCallback?
    ): DialogFragment? {
        val fragment = YesNoDialog.newInstance(
            title,
            description,
            positive,
            negative,
            isAlert,
            gravity
        )
        fragment.isCancelable = true
        fragment.setPositiveClickListener(View.OnClickListener {
            L.d(TAG, "newTopBottomDialog > onPositiveClicked")
            dismiss()
            callback?.onPositiveClicked()
        })
        fragment
            .setNegativeClickListener(View.OnClickListener {
                L.d(TAG, "newTopBottomDialog > onNegativeClicked")
                dismiss()
                callback?.onNegativeClicked()
            })
        return fragment
    }

    /**
     * Both labels must be non-null. Either click runs dismiss() before the matching callback
     * method.
     */
    fun newYesNoDialog(
        title: String,
        description: String,
        yes: String,
        no: String,
        isAlert: Boolean = false,
        gravity: Int = Gravity.CENTER,
        callback: YesNoDialogCallback?
    ): DialogFragment? {
        val fragment = YesNoDialog.newInstance(
            title,
            description,
            yes,
            no,
            isAlert,
            gravity
        )
        fragment.isCancelable = true
        fragment.setPositiveClickListener(View.OnClickListener {
            dismiss()
            callback?.onPositiveClicked()
        })
        fragment.setNegativeClickListener(View.OnClickListener {
            dismiss()
            callback?.onNegativeClicked()
        })
        return fragment
    }

    /**
     * All show* methods follow the same order. First dismiss() closes whatever is tracked. Then
     * the fragment is built, stored in a field and shown under the shared tag "Dialog". The stored
     * field is returned, so the caller can keep a handle.
     */
    fun showCriticalErrorDialog(
        activity: FragmentActivity, callback: YesNoDialogCallback?
    ): DialogFragment? {
        // This must run before the field is reassigned. Otherwise the previous fragment would lose
        // its only reference here while still on screen.
        dismiss()
        try {
            yesNoDialog = newCriticalErrorDialog(activity, callback)
            if (null != yesNoDialog) {
                yesNoDialog!!.show(activity.supportFragmentManager, "Dialog")
            }
        } catch (e: Exception) {
            L.w(TAG, "newLogout fail. " + e)
        }

        return yesNoDialog
    }

    fun showErrorCodeDialog(
        activity: FragmentActivity, callback: ErrorDialogCallback?
    ): DialogFragment? {
        // Shows the error-code dialog and tracks it in errorCodeDialog, the only field this method
        // sets.
        dismiss()
        try {
            errorCodeDialog = newErrorCodeDialog(callback)
            if (null != errorCodeDialog) {
                errorCodeDialog!!.show(activity.supportFragmentManager, "Dialog")
            }
        } catch (e: Exception) {
            L.w(TAG, "newLogout fail. " + e)
        }

        return errorCodeDialog
    }

    fun showInfoDialog(
        activity: FragmentActivity, title: String,
        description: String, callback: InfoDialogCallback?
    ): DialogFragment? {
        // Uses infoDialog, which is also used by the invalid-version, login-fail and one-argument
        // no-connection dialogs. Showing any of them replaces the others.
        dismiss()
        try {
            infoDialog =
                newInfoDialog(title, description, callback)
            if (null != infoDialog) {
                infoDialog!!.show(activity.supportFragmentManager, "Dialog")
            }
        } catch (e: Exception) {
            L.w(TAG, "newCannotFixMyLoc fail. " + e)
        }

        return infoDialog
    }

    fun showInvalidAppVersionDialog(
        activity: FragmentActivity, cb: InfoDialogCallback?
    ): DialogFragment? {
        // The activity is needed here only for the title resource and for the fragment manager.
        dismiss()
        try {
            infoDialog = newInvalidAppVersionDialog(activity, cb)
            if (null != infoDialog) {
                infoDialog!!.show(activity.supportFragmentManager, "Dialog")
            }
        } catch (e: Exception) {
            L.w(TAG, "newInvalidAppVersionDialog fail. " + e)
        }

        return infoDialog
    }

    fun showLoginFailDialog(
        activity: FragmentActivity, cb: InfoDialogCallback?
    ): DialogFragment? {
        // Tracks the login-fail dialog in infoDialog, where it replaces any earlier info dialog.
        dismiss()
        try {
            infoDialog = newLoginFailDialog(activity, cb)
            if (null != infoDialog) {
                infoDialog!!.show(activity.supportFragmentManager, "Dialog")
            }
        } catch (e: Exception) {
            L.w(TAG, "newLoginFail fail. " + e)
        }

        return infoDialog
    }


    fun showLogoutDialog(
        activity: FragmentActivity, callback: YesNoDialogCallback?
    ): DialogFragment? {
        // Tracks the logout confirmation in yesNoDialog, where it replaces any two-button dialog.
        dismiss()
        try {
            yesNoDialog = newLogoutDialog(activity, callback)
            if (null != yesNoDialog) {
                yesNoDialog!!.show(activity.supportFragmentManager, "Dialog")
            }
        } catch (e: Exception) {
            L.w(TAG, "newLogout fail. " + e)
        }

        return yesNoDialog
    }

    fun showNeedEmailVerificationDialog(
        activity: FragmentActivity,
        cb: YesNoDialogCallback
    ): DialogFragment? {
        // cb is non-null here and is passed through unchanged.
        dismiss()
        try {
            yesNoDialog = newNeedEmailVerificationDialog(activity, cb)
            if (null != yesNoDialog) {
                yesNoDialog!!.show(activity.supportFragmentManager, "Dialog")
            }
        } catch (e: Exception) {
            L.w(TAG, "newLoginFail fail. " + e)
        }

        return yesNoDialog
    }

    fun showNoDataConnectionDialog(activity: FragmentActivity, title: String): DialogFragment? {
        // This two-argument form tracks the dialog in infoDialog. The overload with a cancel
        // listener tracks it in yesNoDialog.
        dismiss()
        try {
            infoDialog = newNoDataConnectionDialog(activity, title)
            if (null != infoDialog) {
                infoDialog!!.show(activity.supportFragmentManager, "Dialog")
            }
        } catch (e: Exception) {
            L.w(TAG, "newCannotFixMyLoc fail. " + e)
        }

        return infoDialog
    }


    /**
     * No buttons are wired, so this dialog closes only through dismiss() or through another show*
     * call. The progress fragment is stored and returned, so callers must close it through
     * dismiss().
     */
    fun showProgressDialog2(activity: FragmentActivity, message: String): DialogFragment? {
        dismiss()
        try {
            progressDialog = ProgressDialog.newInstance(message)
            if (null != progressDialog) {
                progressDialog!!.show(activity.supportFragmentManager, "Dialog")
            }
        } catch (e: Exception) {
            L.w(TAG, "newProgress fail. " + e)
        }

        return progressDialog
    }

    fun showRetryDialog(
        activity: FragmentActivity,
        title: String,
        description: String,
        positiveButtonText: String,
        negativeButtonText: String?,
        isAlert: Boolean = true,
        callback: YesNoDialogCallback?
    ): DialogFragment? {
        // Default isAlert and a nullable negative label are passed to newRetryDialog unchanged.
        dismiss()
        try {
            yesNoDialog = newRetryDialog(
                title,
                description,
                positiveButtonText,
                negativeButtonText,
                isAlert,
                callback
            )
            if (null != yesNoDialog) {
                yesNoDialog!!.show(activity.supportFragmentManager, "Dialog")
            }
        } catch (e: Exception) {
            L.w(TAG, "newRetryDialog fail: $e")
        }

        return yesNoDialog
    }

    fun showRideSummaryDialog(
        activity: FragmentActivity, callback: RideSummeryCallback?
    ): DialogFragment? {
        // Stored in rideSummaryDialog, which the confirm handler does not clear.
        dismiss()
        try {
            rideSummaryDialog = newRideSummaryDialog(callback)
            if (null != rideSummaryDialog) {
                rideSummaryDialog!!.show(activity.supportFragmentManager, "Dialog")
            }
        } catch (e: Exception) {
            L.w(TAG, "showRideSummaryDialog fail. $e")
        }

        return rideSummaryDialog
    }

    fun showTopBottomDialog(
        activity: FragmentActivity,
        title: String,
        description: String,
        positive: String,
        negative: String?,
        isAlert: Boolean = false,
        gravity: Int = Gravity.CENTER,
        callback: YesNoDialogCallback?
    ): DialogFragment? {
        // The failure log also includes the stack trace produced by Utils.getStackTrace.
        dismiss()
        try {
            yesNoDialog = newTopBottomDialog(
                title,
                description,
                positive,
                negative,
                isAlert,
                gravity,
                callback
            )
            if (null != yesNoDialog) {
                yesNoDialog!!.show(activity.supportFragmentManager, "Dialog")
            }
        } catch (e: Exception) {
            L.w(TAG, "newTopBottomDialog fail. " + e + "," + Utils.getStackTrace(e))
        }

        return yesNoDialog
    }


    fun showYesNoDialog(
        activity: FragmentActivity,
        title: String,
        description: String,
        yes: String,
        no: String,
        isAlert: Boolean = false,
        gravity: Int = Gravity.CENTER,
        callback: YesNoDialogCallback?
    ): DialogFragment? {
        // Same order as the other show* methods, with the result tracked in yesNoDialog.
        dismiss()
        try {
            yesNoDialog = newYesNoDialog(
                title,
                description,
                yes,
                no,
                isAlert,
                gravity,
                callback
            )
            if (null != yesNoDialog) {
                yesNoDialog!!.show(activity.supportFragmentManager, "Dialog")
            }
        } catch (e: Exception) {
            L.w(TAG, "newYesNo fail. $e")
        }

        return yesNoDialog
    }

    /*
      * No Network dialog
      */

    // YesNoDialog
    fun newNoDataConnectionDialog(
        activity: FragmentActivity,
        title: String,
        cancelListener: View.OnClickListener?
    ): DialogFragment? {
        // This overload gives a two-button version of the network warning. OK closes the tracked
        // dialogs and opens the Wi-Fi settings screen from the activity. Cancel closes them and
        // then passes the clicked view to cancelListener, if one was given.
        val msg = activity.getString(R.string.network_warning_msg)
        val fragment = YesNoDialog.newInstance(
            title,
            msg,
            activity.getString(android.R.string.ok),
            activity.getString(android.R.string.cancel)
        )
        fragment.setPositiveClickListener(View.OnClickListener {
            dismiss()
            val settingsIntent = Intent(Settings.ACTION_WIFI_SETTINGS)
            activity.startActivity(settingsIntent)
        })
        fragment.setNegativeClickListener(View.OnClickListener {
            dismiss()
            if (null != cancelListener) {
                // The clicked View is forwarded so the caller's listener receives the same
                // argument as a direct click.
                cancelListener.onClick(it)
            }
        })
        return fragment
    }

    fun showNoDataConnectionDialog(
        activity: FragmentActivity,
        title: String,
        cancelListener: View.OnClickListener?
    ): DialogFragment? {
        // Tracks the dialog in yesNoDialog, where it replaces any earlier two-button dialog.
        dismiss()
        try {
            yesNoDialog = newNoDataConnectionDialog(activity, title, cancelListener)
            if (null != yesNoDialog) {
                yesNoDialog!!.show(activity.supportFragmentManager, "Dialog")
            }
        } catch (e: Exception) {
            L.w(TAG, "newNoDataConnDialog fail. $e")
        }

        return yesNoDialog
    }
}
