/*
 * Lets the user confirm unpairing, then deactivates the current wheel on the server and routes the
 * user by the outcome. The confirm button checks network availability before calling
 * deActiveWheel, which launches a coroutine on the page's MainScope. onDestroy cancels that scope.
 * A successful response marks the bike unpaired and opens the unpair-success page. Failures show
 * an error dialog or return to root, and log a failed deactivation.
 */
package com.galmetia.smartwheel.ui.settings.deactivate

import android.os.Bundle
import android.view.View

import androidx.navigation.Navigation

import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.RootActivity
import com.galmetia.smartwheel.data.entities.TitleBarInfo
import com.galmetia.smartwheel.helper.AnalyticManager
import com.galmetia.smartwheel.helper.DialogHelper
import com.galmetia.smartwheel.helper.NetworkHelper
import com.galmetia.smartwheel.helper.Utils
import com.galmetia.smartwheel.helper.navigateSafe
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.model.EeyoBehavior
import com.galmetia.smartwheel.model.Wheel
import com.galmetia.smartwheel.service.SwxServBinder
import com.galmetia.smartwheel.ui.TitleBarPage
import com.galmetia.smartwheel.ui.control.MultiFontTextView
import com.galmetia.smartwheel.ui.control.TitleBar
import com.galmetia.smartwheel.ui.theme.AppTheme
import com.galmetia.smartwheel.webapi.RetrofitClient

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * -------------------------------------------------------------------------------------------------
 * Confirm the unpair operation and then deactivate the current wheel.
 *
 * -------------------------------------------------------------------------------------------------
 */
class ConfirmUnpairPage : TitleBarPage(), CoroutineScope by MainScope() {

    companion object {
        private const val TAG: String = "ConfirmUnpairPage"
    }


    /**
     * With no current wheel, it skips the server call, disconnects through SwxServBinder and goes
     * straight to the success page.
     */
    private fun deActiveWheel() {
        val wh = Config.currentWheel
        if (wh == null) {
            L.e(TAG, "deActiveWheel():skip(wh is null)")
            SwxServBinder.doDisconnect()
            // Navigation only happens while the page still has a view; without one, the early
            // return leaves the user on this page.
            view?.let {
                val navCtrl = Navigation.findNavController(it)
                navCtrl.navigateSafe(ConfirmUnpairPageDirections.actionConfirmUnpairToUnpairSuccess())
            }
            return
        }

        launch(Dispatchers.Main) {
            try {
                // Suspends until the server answers; the request body carries only the wheel's
                // GUID.
                val response = RetrofitClient.service.deActivateWheel(Wheel(wh.wheelGUID))
                // Clears any DialogHelper dialog on every server response, success or not, before
                // the branches below may show a new one.
                DialogHelper.dismiss()
                if ( response.isSuccessful) {
                    EeyoBehavior.onBikeDeactivated()
                    (activity as? RootActivity)?.activityComponent?.getBikeVM()?.setPaired(false)
                    view?.let {
                        val navCtrl = Navigation.findNavController(it)
                        navCtrl.navigateSafe(ConfirmUnpairPageDirections.actionConfirmUnpairToUnpairSuccess())
                    }
                } else  {
                    val code = response.code()
                    // Any unsuccessful code other than 4 shows the error dialog. Code 4 is logged
                    // as an expired refresh token and sends the user back to root instead.
                    if (code != 4) {
                        showDeactivateErrorDialog()
                    } else {
                        L.e(TAG, "deactivate wheel fail: refresh token expired")
                        view?.let {
                            val navCtrl = Navigation.findNavController(it)
                            navCtrl.navigateSafe(ConfirmUnpairPageDirections.actionConfirmUnpairToRoot())
                        }
                    }
                    // Runs for both failure branches, after the dialog or navigation.
                    AnalyticManager.logDeactivate(false)
                }
            } catch (ex: Exception) {
                L.e(TAG, "deActivateWheel onFailure > ${Utils.getStackTrace(ex)}")
                AnalyticManager.logDeactivate(false)
                // A CancellationException, such as when onDestroy cancels the scope, shows no
                // dialog, but the failed deactivation is still logged above.
                if (ex !is CancellationException) {
                    showDeactivateErrorDialog()
                }
            }
        }
    }


    override fun onDestroy() {
        // Cancels every coroutine launched from this page's MainScope, so a deactivation still
        // waiting on the server is stopped when the page is destroyed.
        cancel()
        super.onDestroy()
    }


    override fun layoutResId(): Int {
        return R.layout.page_confirm_unpair
    }

    override fun setupTitleBar(): TitleBarInfo? {
        return TitleBarInfo(appTheme = AppTheme.LIGHT, homeButton = TitleBar.HomeButton.CANCEL)
    }


    /**
     * Shows nothing when the page has no attached activity. Both offline taps and server failures
     * reuse the no-data-connection dialog with the general error title.
     */
    private fun showDeactivateErrorDialog() {
        activity?.let {
            DialogHelper.showNoDataConnectionDialog(it, getString(R.string.general_error_dialog_title))
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val confirm = view.findViewById<MultiFontTextView>(R.id.btn_unpair_confirm)
        confirm?.setOnClickListener {
            L.d(TAG, "btn_unpair_confirm:click")

            // Checked before any request, so a tap while offline shows the error dialog and never
            // reaches deActiveWheel.
            if (!NetworkHelper.isNetworkAvailable()) {
                showDeactivateErrorDialog()
                return@setOnClickListener
            }

            deActiveWheel()
        }
        val cancel = view.findViewById<MultiFontTextView>(R.id.btn_unpair_cancel)
        cancel?.setOnClickListener {
            L.d(TAG, "btn_unpair_cancel:click")
            // Cancelling simply pops back to the previous destination, with no server call.
            Navigation.findNavController(view).navigateUp()
        }
    }


}
