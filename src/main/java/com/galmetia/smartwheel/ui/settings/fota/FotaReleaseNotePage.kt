/*
 * Shows the firmware release note and target version from the cached update-check JSON in Config,
 * and starts the update by moving to the uploading screen. It also reports, once, a failure reason
 * recorded by an earlier attempt. The forceUpdate argument hides the cancel button in the title
 * bar. Each error dialog's retry button calls startFota again, so the network check repeats until
 * it passes or the user cancels.
 */
package com.galmetia.smartwheel.ui.settings.fota

import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import androidx.navigation.Navigation
import androidx.navigation.fragment.navArgs
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.data.entities.TitleBarInfo
import com.galmetia.smartwheel.data.enums.FotaFailedReason
import com.galmetia.smartwheel.helper.DialogHelper
import com.galmetia.smartwheel.helper.navigateSafe
import com.galmetia.smartwheel.helper.JsonUtils
import com.galmetia.smartwheel.helper.NetworkHelper
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.ui.TitleBarPage
import com.galmetia.smartwheel.ui.control.FlatButton
import com.galmetia.smartwheel.ui.control.MultiFontTextView
import com.galmetia.smartwheel.ui.control.TitleBar
import com.galmetia.smartwheel.ui.theme.AppTheme
import com.galmetia.smartwheel.webapi.model.HttpResponse

class FotaReleaseNotePage : TitleBarPage() {

    /**
     * Read lazily from the fragment arguments through FotaReleaseNotePageArgs.fromBundle, which
     * throws if forceUpdate is absent.
     */
    private val args: FotaReleaseNotePageArgs by navArgs()

    override fun layoutResId(): Int {
        return R.layout.page_fota_release_note
    }

    override fun setupTitleBar(): TitleBarInfo {
        // A forced update gets no home button, so the title bar offers no way to skip it.
        return TitleBarInfo(
            appTheme = AppTheme.LIGHT,
            homeButton = if (args.forceUpdate) TitleBar.HomeButton.NONE else TitleBar.HomeButton.CANCEL
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        try {
            // A null cached string leaves data null; deserialization errors fall to the catch
            // below.
            val data = Config.fotaCheckUpdate?.let {
                JsonUtils.deserialize(it, HttpResponse.FotaCheckUpdateOutData::class.java)
            }
            // With no parsed data or no release note, the text view keeps whatever the layout
            // sets.
            data?.let { latestRes ->
                latestRes.releaseNote?.let { note ->
                    requireView().findViewById<MultiFontTextView>(R.id.text_release_note)
                        .apply {
                            text = note
                        }
                }
            }

            requireView().findViewById<FlatButton>(R.id.text_firmware_update_version).apply {
                text = getString(R.string.fota_version_prefix, data?.latestVersion)
            }
        } catch (e: Exception) {
            // The raw cached JSON is logged with the stack trace, and setup continues so the
            // update button and the failure dialog still work.
            L.e(TAG, "Config.fotaCheckUpdate = ${Config.fotaCheckUpdate} \n" + Log.getStackTraceString(e))
        }

        // The click handler is attached outside the try block, so a parse failure above does not
        // leave the button dead.
        requireView().findViewById<MultiFontTextView>(R.id.btn_fota_update).apply {
            setOnClickListener {
                startFota()
            }
        }
        // Config.fotaFailedReason holds the outcome of a previous attempt. It is reset to NONE
        // right after the dialog is shown, so the same failure is reported only once rather than
        // on every view creation.
        when (Config.fotaFailedReason) {
            FotaFailedReason.NONE -> L.d(TAG, "fota no issue")
            else -> {
                val text = getString(Config.fotaFailedReason.resId)
                showFotaErrorDialog(text)
                Config.fotaFailedReason = FotaFailedReason.NONE
            }
        }

    }

    private fun startFota() {
        // When offline it shows the NO_CONNECTION message instead of navigating; that dialog's
        // retry button comes back here.
        if (!NetworkHelper.isNetworkAvailable()) {
            val text = getString(FotaFailedReason.NO_CONNECTION.resId)
            showFotaErrorDialog(text)
        } else {
            // The view is null once it has been destroyed, and the navigation is then skipped.
            view?.let { currentView ->
                Navigation.findNavController(currentView)
                    .navigateSafe(
                        FotaReleaseNotePageDirections.actionFotaReleaseNoteToFotaUploading()
                    )
            }
        }
    }

    private fun showFotaErrorDialog(text: String) {
        // The dialog is skipped when the fragment is not attached to an activity.
        this.activity?.let {
            DialogHelper.showTopBottomDialog(
                activity = it,
                title = getString(R.string.general_error_dialog_title),
                description = text,
                positive = getString(R.string.general_try_again_btn),
                negative = getString(R.string.general_cancel_btn),
                isAlert = true,
                gravity = Gravity.START,
                callback = object : DialogHelper.YesNoDialogCallback {
                    // Cancel does nothing more here, and no retry follows.
                    override fun onNegativeClicked() {
                    }

                    // Retry runs the network check again before navigating.
                    override fun onPositiveClicked() {
                        startFota()
                    }
                }
            )
        }
    }

    companion object {
        const val TAG = "FotaReleaseNotePage"
    }
}
