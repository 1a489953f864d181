/*
 * Scans a QR code with the camera and, on a result, goes to pairing loading with the scanned text
 * as uuid and the QR code pairing method. onViewCreated sets the scanner to QR codes only, makes
 * the hint open manual code entry and then checks the camera permission. When the permission is
 * granted, the scanner gets this page as its result handler, autofocus and a flash toggle. When it
 * is denied, onRequestPermissionsResult shows one of two dialogs. The camera is stopped in onPause
 * and started in onResume, and the title bar home listener is registered with the view and removed
 * in onDestroyView.
 */
package com.galmetia.smartwheel.ui.oobe

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.navigation.Navigation
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.RootActivity
import com.galmetia.smartwheel.data.enums.PairingMethod
import com.galmetia.smartwheel.helper.AnalyticManager
import com.galmetia.smartwheel.helper.DialogHelper
import com.galmetia.smartwheel.helper.navigateSafe
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.ui.control.CustomizeQRScannerView
import com.galmetia.smartwheel.ui.control.FlatButton
import com.galmetia.smartwheel.ui.control.Page
import com.galmetia.smartwheel.ui.control.TitleBar
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import me.dm7.barcodescanner.core.BarcodeScannerView
import me.dm7.barcodescanner.zxing.ZXingScannerView

class ScanQRCodePage : Page(), ZXingScannerView.ResultHandler {
    /**
     * Set in onAttach; checkAndRequestPermission reads it, which is safe because it runs from
     * onViewCreated, after attach.
     */
    private lateinit var mContext: Context
    private var permissionDialog: DialogFragment? = null

    private val mHomeListener = object : TitleBar.HomeListener {
        override fun onHomeClick(v: View?): Boolean {
            // Going back from this page clears Config.pairingStartOver before navigating up;
            // returning true marks the click as handled.
            Config.pairingStartOver = false
            view?.let { Navigation.findNavController(it).navigateUp() }
            return true
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // If TitleBar.inst() returns null the title bar is left as it is; the listener registered
        // here is removed in onDestroyView.
        TitleBar.inst()?.apply {
            setTitle(getString(R.string.qrcode_scan_title), homeButton = TitleBar.HomeButton.BACK)
            registerHomeListener(mHomeListener)
            show()
        }

        return inflater.inflate(R.layout.page_scan_qr_code, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        AnalyticManager.sendScreen(requireActivity(), "pairing_qrcode")

        // Limiting formats to QR_CODE keeps other barcode types from reaching handleResult.
        requireView().findViewById<CustomizeQRScannerView>(R.id.scanner_view)?.apply {
            setLaserEnabled(false)
            setBorderColor(ContextCompat.getColor(view.context, R.color.purple_text))
            setFormats(arrayListOf(BarcodeFormat.QR_CODE))
        }

        val boldString = SpannableString(getString(R.string.qrcode_scan_hint))
        // The underline spans the whole hint, from 0 to its length.
        boldString.setSpan(UnderlineSpan(), 0, boldString.length, 0)
        requireView().findViewById<TextView>(R.id.uuid_description)!!.text = boldString

        requireView().findViewById<FlatButton>(R.id.uuid_description)?.apply {
            setOnClickListener {
                val action =
                    ScanQRCodePageDirections.actionScanQRCodeToManualCode()
                Navigation.findNavController(it).navigateSafe(action)
            }
        }

        // Runs after the scanner view is configured, because the granted branch looks up the same
        // view through requireView.
        checkAndRequestPermission()
    }

    /**
     * A) check camera permission, request if denied
     * B) scan QR Code by camera, and get uuid
     */

    override fun onPause() {
        L.d(TAG, "onPause")
        super.onPause()
        // The camera is stopped while the page is paused; onResume starts it again.
        requireView().findViewById<BarcodeScannerView>(R.id.scanner_view)?.stopCamera()
    }

    override fun onResume() {
        L.d(TAG, "onResume")
        super.onResume()
        (activity as RootActivity).changeStatusBarUIColor(false)
        requireView().findViewById<BarcodeScannerView>(R.id.scanner_view)?.startCamera()
    }

    // B)
    override fun handleResult(result: Result) {
        L.i(TAG, "scan result: ${result.text}, ${result.barcodeFormat}")
        // Navigation is posted to the UI thread, and nothing happens if the page no longer has a
        // view.
        activity?.runOnUiThread {
            view?.let {
                val action = ScanQRCodePageDirections.actionScanQRCodeToPairingLoading(
                    result.text,
                    PairingMethod.QRCODE.value
                )
                Navigation.findNavController(it).navigateSafe(action)
            }
        }

        // Runs straight away, not inside the posted block, and sets this page again as the handler
        // so later scans are still delivered.
        requireView().findViewById<CustomizeQRScannerView>(R.id.scanner_view)?.resumeCameraPreview(this)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    private fun checkAndRequestPermission() {
        val hasCameraPermission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA)

        // Collects only the permissions that are not yet granted; here that can only be the
        // camera.
        val permissionList = mutableListOf<String>()
        if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.CAMERA)
        }

        if (permissionList.isNotEmpty()) {
            L.w(TAG, "check permission fail, request permission")
            // The result comes back to onRequestPermissionsResult under
            // REQUEST_ID_CAMERA_PERMISSION.
            requestPermissions(permissionList.toTypedArray(), REQUEST_ID_CAMERA_PERMISSION)
        } else {
            requireView().findViewById<CustomizeQRScannerView>(R.id.scanner_view)?.apply {
                setAutoFocus(true)
                // From here on, scans are delivered to handleResult.
                setResultHandler(this@ScanQRCodePage)

                // The camera starts only while the scanner view is visible. Before the page is
                // resumed, onResume starts it.
                if (visibility == View.VISIBLE && isResumed) {
                    startCamera()
                }

                requireView().findViewById<CheckBox>(R.id.cb_flashlight)?.apply {
                    // Checking the box turns the scanner's flash on and unchecking it turns the
                    // flash off.
                    setOnCheckedChangeListener { _, isChecked -> setFlash(isChecked) }
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            REQUEST_ID_CAMERA_PERMISSION -> {
                // An empty result, as when the request is interrupted, returns with no dialog and
                // no camera.
                if (grantResults.isEmpty()) return
                // Only index 0 is read, because at most one permission, the camera, is ever
                // requested.
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    L.w(TAG, "permission request: not granted, ask again")
                    activity?.let {
                        // A true rationale means the user may be asked again, so that dialog's OK
                        // requests once more; otherwise explain sends the user to the app
                        // settings.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(it, permissions[0])) {
                            showRequestPermissionDialog(
                                getString(R.string.qrcode_permission_msg),
                                getString(R.string.qrcode_permission_confirm_msg)
                            )
                        } else {
                            explain(getString(R.string.qrcode_permission_msg), getString(R.string.qrcode_permission_confirm_msg))
                        }
                    }
                } else {
                    // permission granted
                    requireView().findViewById<CustomizeQRScannerView>(R.id.scanner_view)?.apply {
                        // Same setup as the granted branch of checkAndRequestPermission; a change
                        // to one must be made in the other too.
                        setAutoFocus(true)
                        setResultHandler(this@ScanQRCodePage)

                        if (visibility == View.VISIBLE && isResumed) {
                            startCamera()
                        }

                        requireView().findViewById<CheckBox>(R.id.cb_flashlight)?.apply {
                            setOnCheckedChangeListener { _, isChecked -> setFlash(isChecked) }
                        }
                    }
                }
            }
        }
    }

    /**
     * OK opens this app's details screen in system settings and cancel only navigates up; both
     * choices leave the scanner page.
     */
    private fun explain(title: String, message: String) {
        activity?.apply {
            permissionDialog = DialogHelper.showYesNoDialog(
                this,
                title,
                message,
                getString(android.R.string.ok),
                getString(android.R.string.cancel),
                callback = object : DialogHelper.YesNoDialogCallback {
                    override fun onNegativeClicked() {
                        view?.let { Navigation.findNavController(it).navigateUp() }
                    }

                    override fun onPositiveClicked() {
                        this@ScanQRCodePage.startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:com.galmetia.smartwheel")
                            )
                        )
                        // Navigating up right after starting settings means the user returns to
                        // the previous page, not to the scanner.
                        view?.let { Navigation.findNavController(it).navigateUp() }
                    }
                }
            )
        }
    }

    private fun showRequestPermissionDialog(title: String, message: String) {
        activity?.apply {
            permissionDialog = DialogHelper.showYesNoDialog(
                this,
                title,
                message,
                getString(android.R.string.ok),
                getString(android.R.string.cancel),
                callback = object : DialogHelper.YesNoDialogCallback {
                    override fun onNegativeClicked() {
                        view?.let { Navigation.findNavController(it).navigateUp() }
                    }

                    override fun onPositiveClicked() {
                        // Runs the check again, which requests the permission again if it is still
                        // missing.
                        checkAndRequestPermission()
                    }
                }
            )
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        TitleBar.inst()?.unregisterHomeListener(mHomeListener)
    }

    companion object {
        /**
         * Matches the only branch of the when in onRequestPermissionsResult; results with any
         * other code are ignored.
         */
        const val REQUEST_ID_CAMERA_PERMISSION = 1
        const val TAG = "ScanQRCodePage"
    }
}
