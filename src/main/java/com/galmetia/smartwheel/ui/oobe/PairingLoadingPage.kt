/*
 * Runs the pairing step of setup: after checking network and Bluetooth it asks PairingViewModel to
 * pair the wheel named by the uuid argument while a loading animation plays. Four view-model
 * streams report the outcome; failures stop the animation and open a dialog, and success opens the
 * completion screen. Cancel marks pairing to start over and navigates up, retry loops back through
 * performPairing, and each result is logged with the argument's method.
 */
package com.galmetia.smartwheel.ui.oobe

import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation
import androidx.navigation.fragment.navArgs

import com.galmetia.smartwheel.App
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.RootActivity
import com.galmetia.smartwheel.data.enums.PairingError
import com.galmetia.smartwheel.data.enums.PairingState
import com.galmetia.smartwheel.helper.AnalyticManager
import com.galmetia.smartwheel.helper.DialogHelper
import com.galmetia.smartwheel.helper.NetworkHelper
import com.galmetia.smartwheel.helper.Utils
import com.galmetia.smartwheel.helper.navigateSafe
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.ui.control.TitleBar
import com.galmetia.smartwheel.viewmodel.PairingViewModel

import javax.inject.Inject

class PairingLoadingPage : Fragment() {
    companion object {
        const val TAG = "PairingLoadingPage"
    }

    /**
     * Set in onViewCreated from the loading ImageView's background; it stays null if that view is
     * missing, and then every start and stop call below is skipped.
     */
    private var loadingAnimation: AnimationDrawable? = null

    private lateinit var viewModel: PairingViewModel
    /**
     * Filled by App.appComponent.inject in onCreate; reading it before then throws because it is
     * lateinit.
     */
    @Inject lateinit var viewModelFactory: ViewModelProvider.Factory

    private val args: PairingLoadingPageArgs by navArgs()

    /**
     * Unlike the other failures this offers no retry: the only button cancels pairing.
     */
    private fun launchHasBeenPairedError() {                                                        // 車輛已經有人配對過的錯誤訊息
        activity?.run {
            DialogHelper.showInfoDialog(this,
                getString(R.string.general_error_dialog_title),
                getString(R.string.pairing_dialog_error_msg_already_paired),
                object : DialogHelper.InfoDialogCallback {
                    override fun onOkayClicked() {
                        performCancel()
                    }
                })
        }
        AnalyticManager.logPairing(args.method, "failure_already_paired")
    }

    /**
     * Shows the same message as launchReScanningError but reports failure_general, so analytics
     * can tell a missing network from other failures.
     */
    private fun launchNetworkError() {                                                              // 沒有網路
        activity?.run {
            DialogHelper.showRetryDialog(this, getString(R.string.general_error_dialog_title),
                getString(R.string.pairing_error_dialog_msg_general),
                getString(R.string.general_try_again_btn),
                getString(R.string.general_cancel_btn),
                callback = object : DialogHelper.YesNoDialogCallback {
                    override fun onNegativeClicked() {
                        performCancel()
                    }

                    override fun onPositiveClicked() {
                        performPairing()
                    }
                }
            )
        }
        AnalyticManager.logPairing(args.method, "failure_general")
    }

    /**
     * Used for Bluetooth off, scan timeout, view-model errors and most pairing failures, although
     * its analytics label is always failure_not_nearby.
     */
    private fun launchReScanningError() {
        activity?.run {
            DialogHelper.showRetryDialog(this,
                getString(R.string.general_error_dialog_title),
                getString(R.string.pairing_error_dialog_msg_general),
                getString(R.string.general_try_again_btn),
                getString(R.string.general_cancel_btn),
                callback = object : DialogHelper.YesNoDialogCallback {
                    override fun onNegativeClicked() {
                        performCancel()
                    }

                    override fun onPositiveClicked() {
                        performPairing()
                    }
                }
            )
        }
        AnalyticManager.logPairing(args.method, "failure_not_nearby")
    }

    private fun launchUnablePairError() {
        activity?.run {
            DialogHelper.showRetryDialog(this, getString(R.string.general_error_dialog_title),
                getString(R.string.pairing_error_dialog_msg_unable_pair),
                getString(R.string.general_try_again_btn),
                getString(R.string.general_cancel_btn),
                callback = object : DialogHelper.YesNoDialogCallback {
                    override fun onNegativeClicked() {
                        performCancel()
                    }

                    override fun onPositiveClicked() {
                        performPairing()
                    }
                }
            )
        }
        AnalyticManager.logPairing(args.method, "failure_unable_pair")
    }

    /**
     * Bluetooth is checked before the view model is asked to pair, so with it off no pairing
     * starts and the animation is not started.
     */
    private fun pairWheel(guid: String) {                                                           // GUID相關處理
        if (!Utils.isBleEnabled()) {
            L.w(TAG, "!isBleEnabled()")
            launchReScanningError()
            return
        }
        viewModel.pairWheel(guid)
        // Started only after the pair request is sent; each failure path stops it again, so a
        // retry restarts it here.
        loadingAnimation?.start()
    }

    private fun performCancel() {
        L.w(TAG, "cancel")
        // The flag is set even when the view is already gone and no navigation takes place.
        Config.setPairingStartOver(true)
        view?.run { Navigation.findNavController(this).navigateUp() }
    }

    private fun performPairing() {
        L.w(TAG, "perform pairing")
        // 有無網路
        if (!NetworkHelper.isNetworkAvailable()) {
            launchNetworkError()
        } else if (args.uuid != null) {
            L.w(TAG, "getWheelName with uuid: ${args.uuid}")
            pairWheel(args.uuid.toString())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection must come first: the next line reads viewModelFactory, which is lateinit.
        App.appComponent.inject(this)
        viewModel = ViewModelProviders.of(this, viewModelFactory).get(PairingViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        TitleBar.inst()?.hide()
        // Registration is paired with the unregister call in onDestroyView, so it follows the
        // view's lifetime rather than the fragment's.
        viewModel.registerBinderCallBack()
        return inflater.inflate(R.layout.page_pairing_loading, container, false)
    }

    override fun onDestroyView() {
        L.w(TAG, "onDestroyView")
        super.onDestroyView()
        viewModel.unregisterBinderCallBack()
        viewModel.resetParingError()
    }

    override fun onResume() {
        L.d(TAG, "onResume")
        super.onResume()
        (activity as RootActivity).changeStatusBarUIColor(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        AnalyticManager.sendScreen(requireActivity(), "pairing")

        // The background must be an AnimationDrawable or the cast throws; it is set before
        // performPairing runs so that pairWheel has an animation to start.
        view.findViewById<ImageView>(R.id.loading_view)?.let {
            it.setBackgroundResource(R.drawable.loading_view_2600ms)
            loadingAnimation = (it.background as AnimationDrawable)
        }

        performPairing()

        // Observers are tied to viewLifecycleOwner, so they are removed in onDestroyView and added
        // again with each new view.
        viewModel.pairingError.observe(viewLifecycleOwner, Observer {
            // The cast throws if the stream emits null.
            val pairingError = it as PairingError
            L.e(TAG, "pairingError observe > $pairingError")

            when (pairingError) {
                // NONE leaves the animation running and shows nothing.
                PairingError.NONE -> L.d(TAG, "$pairingError do nothing")
                else -> {
                    loadingAnimation?.stop()

                    when (pairingError) {
                        // Example: SOMETHING_WRONG and any value not named here both open the
                        // re-scanning dialog.
                        PairingError.SOMETHING_WRONG -> launchReScanningError()
                        PairingError.UNABLE_PAIR -> launchUnablePairError()
                        PairingError.HAS_BEEN_PAIRED -> launchHasBeenPairedError()
                        // An expired token skips the dialogs and analytics and returns to the root
                        // destination.
                        PairingError.TOKEN_INVALID -> {
                            L.e(TAG, "refresh token expired")
                            Navigation.findNavController(view).navigateSafe(PairingLoadingPageDirections.actionPairingLoadingToRoot())
                        }
                        else -> launchReScanningError()
                    }
                }
            }
        })

        // Any emission, whatever its value, stops the animation, shows the re-scanning dialog and
        // clears the wheel in the view model.
        viewModel.error.observe(viewLifecycleOwner, Observer {
            loadingAnimation?.stop()
            launchReScanningError()
            viewModel.clearWheel()
        })

        viewModel.isScanTimeout.observe(viewLifecycleOwner, Observer {
            // Only a true value acts; false leaves pairing running.
            if (it) {
                loadingAnimation?.stop()
                launchReScanningError()
            }
        })

        viewModel.pairingState.observe(viewLifecycleOwner, Observer {
            val state = it as PairingState

            when (state) {
                // Certificate success goes to the completion screen directly, without setPaired or
                // a success log; only COMPLETED does both.
                PairingState.CERTIFICATE_SUCCESS -> {
                    Navigation.findNavController(view).navigateSafe(PairingLoadingPageDirections.actionPairingLoadingToOobeComplete())
                }
                PairingState.CHANGE_KEY_FAILURE -> {
                    loadingAnimation?.stop()
                    launchReScanningError()
                }
                PairingState.CERTIFICATE_FAILURE -> {
                    loadingAnimation?.stop()
                    launchReScanningError()
                }
                // Each link of the safe-call chain below may be null, in which case setPaired is
                // skipped but logging and navigation still run.
                PairingState.COMPLETED -> {
                    (activity as? RootActivity)?.activityComponent?.getBikeVM()?.setPaired(true)
                    AnalyticManager.logPairing(args.method, "success")
                    Navigation.findNavController(view).navigateSafe(PairingLoadingPageDirections.actionPairingLoadingToOobeComplete())
                }
                else -> L.d(TAG, "pairingState observe > no handle")
            }
        })
    }
}
