/*
 * Collects a support report made of a question category, a free-text description, up to three
 * photos and, for the wheel category, an error-code log pulled from the wheel, then uploads it as
 * a multipart request. The category comes from Config.questionType when the view is created. The
 * log download is started through SwxServBinder, and its progress comes back as
 * ReportStateViewModel state that invalidate() turns into a progress bar and the
 * isDownloadComplete flag. The bottom button checks the input with isInputDataReady(), then either
 * warns, offers to send without the log, or calls sendFeedback(). sendFeedback() uploads in a
 * coroutine on mainScope and switches the page into its sent state. Every exit path calls
 * viewModel.reset(), and the attachment list is parked in the activity-scoped view model so it
 * survives the trip to the category screen.
 */
package com.galmetia.smartwheel.ui.help

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.AnimationDrawable
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.Settings
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.DialogFragment
import androidx.navigation.Navigation
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.mvrx.BaseMvRxFragment
import com.airbnb.mvrx.activityViewModel
import com.airbnb.mvrx.withState
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.RootActivity
import com.galmetia.smartwheel.data.enums.FLogState
import com.galmetia.smartwheel.data.enums.QuestionType
import com.galmetia.smartwheel.helper.DialogHelper
import com.galmetia.smartwheel.helper.SimpleTextSpanBuilder
import com.galmetia.smartwheel.helper.Utils
import com.galmetia.smartwheel.helper.navigateSafe
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.model.UserReport
import com.galmetia.smartwheel.service.SwxServBinder
import com.galmetia.smartwheel.ui.control.FlatButton
import com.galmetia.smartwheel.ui.control.FontEditText
import com.galmetia.smartwheel.ui.control.MultiFontTextView
import com.galmetia.smartwheel.ui.control.TitleBar
import com.galmetia.smartwheel.ui.theme.AppTheme
import com.galmetia.smartwheel.viewmodel.ReportStateViewModel
import com.galmetia.smartwheel.webapi.RetrofitClient
import com.jaredrummler.android.device.DeviceName

import java.io.File
import java.util.ArrayList

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.joda.time.DateTime

class ContactUsPage : BaseMvRxFragment(), CoroutineScope {

    /**
     * Scope for the upload coroutine, exposed through coroutineContext so that plain launch() uses
     * it. It is cancelled in onDestroy, which also cancels an upload still in flight.
     */
    private val mainScope = MainScope()

    private lateinit var mContext: Context

    /**
     * None means no category has been picked. It blocks sending and, on its own, is enough to make
     * the back button ask for confirmation.
     */
    private var category = QuestionType.None

    private var permissionDialog: DialogFragment? = null
    /**
     * Holds the image file prepared for the camera, as "file:" plus its absolute path. It is set
     * on every attachment click and read in onActivityResult only when the result carries no data
     * string.
     */
    private var cameraFilePath: String? = null

    /**
     * Snapshot of the adapter's list, taken in isInputDataReady and handed to UserReport.make.
     */
    private var photos: ArrayList<Uri>? = null
    /**
     * Assigned only in isInputDataReady. Both routes into sendFeedback pass through that check
     * first, so getTemplateMessage never reads it uninitialised.
     */
    private lateinit var description: String

    private lateinit var adapter: ThumbnailAdapter

    /**
     * Shared at activity scope, so the log progress and saved attachments outlive this fragment's
     * view. This is why each way out of the page calls reset().
     */
    val viewModel: ReportStateViewModel by activityViewModel()

    /**
     * Elapsed-realtime stamp taken when a download starts; it is used only to log how long the
     * download took once FINISHED arrives.
     */
    private var downloadTime: Long = 0


    /**
     * Handles the title bar's back button and always consumes the click. If nothing has been sent
     * yet and any input exists (a chosen category, typed text or a thumbnail), it shows the
     * leave-confirmation dialog. Otherwise it hides the keyboard, navigates up and resets the view
     * model. It is registered in onCreateView and unregistered in onDestroyView.
     */
    private val mHomeListener = object : TitleBar.HomeListener {
        override fun onHomeClick(v: View?): Boolean {
            if (!isSent) {
                if (category != QuestionType.None) {
                    launchEditInterruptDialog()
                    return true
                }

                // run is inline, so the return true inside it returns from onHomeClick itself, not
                // just from the lambda.
                requireView().findViewById<FontEditText>(R.id.issue_description_input)?.text?.run {
                    if (this.isNotEmpty()) {
                        launchEditInterruptDialog()
                        return true
                    }
                }

                if (adapter.itemCount != 0) {
                    launchEditInterruptDialog()
                    return true
                }
            }

            Utils.hideKeyboard(requireView().findViewById<FontEditText>(R.id.issue_description_input))

            view?.let { Navigation.findNavController(it).navigateUp() }
            viewModel.reset()
            return true
        }
    }

    /**
     * Starts true so that categories without a log can be sent at once. attemptToDownload sets it
     * false, and only the FINISHED log state sets it back.
     */
    private var isDownloadComplete = true
    /**
     * Mirrors the state's currentIndex. The default matches the log start index used in the
     * progress formula in invalidate.
     */
    private var currentIndex = 800

    /**
     * Set after a successful upload. From then on the bottom button closes the page and the back
     * button skips the unsaved-input warning.
     */
    private var isSent = false

    /**
     * Asks the service to query error codes from startIndex and shows the progress bar. This
     * method does not track progress; invalidate reads it from the state's logState and
     * currentIndex.
     */
    private fun attemptToDownload(startIndex: Int = 800) {
        isDownloadComplete = false

        L.i(TAG, "start querying error code from $startIndex")
        SwxServBinder.doQueryErrorCode(startIndex)

        downloadTime = SystemClock.elapsedRealtime()

        requireView().findViewById<ContentLoadingProgressBar>(R.id.download_progress)?.visibility =
            View.VISIBLE
    }

    /**
     * Requests only the permissions that are not yet granted, and does nothing when all three are
     * granted. The answer arrives in onRequestPermissionsResult under the same request code.
     */
    private fun checkAndRequestPermission() {
        val permissionCheckCamera = ContextCompat.checkSelfPermission(
            mContext,
            Manifest.permission.CAMERA
        )
        val permissionCheckWrite = ContextCompat.checkSelfPermission(
            mContext,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        val permissionCheckRead = ContextCompat.checkSelfPermission(
            mContext,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )

        val listPermissionsNeeded = ArrayList<String>()

        if (permissionCheckCamera != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA)
        }
        if (permissionCheckWrite != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (permissionCheckRead != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        if (listPermissionsNeeded.isNotEmpty()) {
            L.w(TAG, "check permission fail, request permission")
            requestPermissions(listPermissionsNeeded.toTypedArray(), REQUEST_ID_STORAGE_PERMISSION)
        }
    }

    /**
     * Used when the user can no longer be asked for permissions. Either button leaves the page and
     * resets the view model; OK first opens this app's system settings screen so the permissions
     * can be granted there.
     */
    private fun explain(title: String, message: String) {
        activity?.run {
            permissionDialog = DialogHelper.showYesNoDialog(
                this, title, message,
                yes = getString(android.R.string.ok),
                no = getString(android.R.string.cancel),
                callback = object : DialogHelper.YesNoDialogCallback {
                    override fun onPositiveClicked() {
                        val intent = Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:com.galmetia.smartwheel")
                        )
                        this@ContactUsPage.startActivity(intent)
                        view?.let { Navigation.findNavController(it).navigateUp() }
                        viewModel.reset()
                    }

                    override fun onNegativeClicked() {
                        view?.let { Navigation.findNavController(it).navigateUp() }
                        viewModel.reset()
                    }
                }
            )
        }
    }

    /**
     * Builds the report body: the description followed by a footer with the device name, the app
     * version, the wheel's BLE name, its activation date and the firmware version. createdTime is
     * treated as seconds and multiplied by 1000 into the milliseconds DateTime expects. A missing
     * wheel or a zero createdTime gives an empty date.
     */
    private fun getTemplateMessage(): String {
        val dateActivated = Config.currentWheel?.run {
            if (this.createdTime != 0L) {
                val dt = DateTime(this.createdTime * 1000)
                dt.toString("yyyy-MM-dd")
            } else {
                ""
            }
        } ?: ""

        val sb = StringBuilder()
        sb.append("- Description: ").append(description)
        sb.append("\n\n")
        sb.append("--")
        sb.append("\n")
        sb.append("Device: ").append(DeviceName.getDeviceName())
        sb.append("\n")
        sb.append("App Version: 1.2.1.1.0")
        sb.append("\n")
        // With no current wheel, StringBuilder.append of a null String writes the text null.
        sb.append("Eeyo Smartwheel ID: ").append(Config.currentWheel?.wheelBLEName)
        sb.append("\n")
        sb.append("Date Activated: ").append(dateActivated)
        sb.append("\n")
        sb.append("Firmware Version: ").append(Config.ecuFWVersion)

        L.w(TAG, "message > $sb")

        return sb.toString()
    }

    /**
     * Reads the description and the adapter's photos into fields as a side effect, then requires a
     * category, non-empty text and a non-null photo list. An empty photo list still passes, so
     * photos are optional.
     */
    private fun isInputDataReady(): Boolean {
        description = requireView().findViewById<FontEditText>(R.id.issue_description_input)?.text.toString()
        photos = adapter.dataList
        L.d(TAG, "isInputDataReady > photos = $photos")

        if (category != QuestionType.None && description.isNotEmpty() && photos != null) return true

        return false
    }

    /**
     * Leave stops the error-code query before navigating up and resetting, so no download keeps
     * running for a closed page. Back to edit only dismisses the dialog.
     */
    private fun launchEditInterruptDialog() {
        activity?.apply {
            val title = getString(R.string.contact_us_warning_dialog_title)
            val message = getString(R.string.contact_us_leave_warning_dialog_msg)
            val positiveBtnText = getString(R.string.general_leave_btn)
            val negativeBtnText = getString(R.string.general_back_to_edit_btn)

            DialogHelper.showYesNoDialog(
                this, title, message, positiveBtnText, negativeBtnText, true,
                callback = object : DialogHelper.YesNoDialogCallback {
                    override fun onPositiveClicked() {
                        // Stop download
                        SwxServBinder.stopQueryErrorCode()

                        view?.let { Navigation.findNavController(it).navigateUp() }
                        viewModel.reset()
                    }

                    override fun onNegativeClicked() {

                    }
                }
            )
        }
    }

    /**
     * Shown when the input is ready but the wheel log is still downloading. Wait only dismisses
     * the dialog. Send anyway stops the query and sends with isAnyways true, which leaves the log
     * out of the report.
     */
    private fun launchForceSendDialog() {
        activity?.apply {
            val title = getString(R.string.contact_us_warning_dialog_title)
            val message = getString(R.string.contact_us_send_warning_dialog_msg)
            val positiveBtnText = getString(R.string.general_wait_btn)
            val negativeBtnText = getString(R.string.general_send_anyway_btn)

            DialogHelper.showYesNoDialog(
                this, title, message, positiveBtnText, negativeBtnText, false,
                callback = object : DialogHelper.YesNoDialogCallback {
                    override fun onPositiveClicked() {

                    }

                    override fun onNegativeClicked() {
                        // Stop download
                        SwxServBinder.stopQueryErrorCode()

                        sendFeedback(true)
                    }
                }
            )
        }
    }

    private fun launchSendFailDialog() {
        activity?.apply {
            val title = getString(R.string.contact_us_send_fail_dialog_title)
            val message = getString(R.string.contact_us_send_fail_dialog_msg)

            DialogHelper.showInfoDialog(this, title, message, null)
        }
    }

    /**
     * Shows the loading overlay and hides the empty-content warning, then builds a UserReport and
     * the multipart parts for the upload coroutine. A log file path is used only for the Wheel
     * category on a normal send. The log part is added only if that file exists on disk, so a
     * Wheel report with no finished log is sent without one.
     */
    private fun sendFeedback(isAnyways: Boolean = false) {
        requireView().findViewById<LinearLayout>(R.id.loading_view)?.visibility =
            View.VISIBLE
        requireView().findViewById<FlatButton>(R.id.text_empty_content_warning)?.visibility =
            View.GONE

        val logFilePath = if (category == QuestionType.Wheel && !isAnyways) {
            context?.let { it.filesDir.absolutePath + "/error_code.gzip" }
        } else {
            null
        }

        val currentWheel = Config.currentWheel

        val report = UserReport.make(
            category.value,
            currentWheel?.wheelGUID ?: "",
            getTemplateMessage(),
            photos,
            logFilePath
        )

        val logs = mutableListOf<MultipartBody.Part>()
        logFilePath?.run {
            if (File(this).exists()) {
                logs.add(
                    MultipartBody.Part.createFormData(
                        "logs", "error_code.gzip",
                        RequestBody.create(MultipartBody.FORM, File(this))
                    )
                )
            }
        }

        // This local list shadows the photos field. From here on, photos means the multipart parts
        // built from report.photos, each sent as image/png under its file name.
        val photos = mutableListOf<MultipartBody.Part>()
        report.photos?.forEach {
            L.w(TAG, "add photo: ${it.name}")

            photos.add(
                MultipartBody.Part.createFormData(
                    "photos", it.name,
                    RequestBody.create(MediaType.parse("image/png"), it)
                )
            )
        }

        Log.w(TAG, "reportsUpload > logs = ${logs.size}, photos = ${photos.size}")

        // The response may arrive after the view is gone, so every UI update below goes through
        // view?. instead of requireView().
        launch(Dispatchers.Main) {
            try {
                val response = RetrofitClient.service.reportsUpload(
                    RetrofitClient.createRequestBody(report.category.toString()),
                    RetrofitClient.createRequestBody(report.wheelGUID),
                    RetrofitClient.createRequestBody(report.description),
                    if (logs.isEmpty()) null else logs,
                    if (photos.isEmpty()) null else photos
                )

                if (response.isSuccessful) {
                    L.d(TAG, "report upload success, data = ${response.body()}")

                    // The log file is deleted only after a successful upload; on failure it stays
                    // on disk and a retry can attach it again.
                    logFilePath?.let {
                        File(it).delete()
                    }

                    view?.findViewById<RelativeLayout>(R.id.initial_view)?.visibility =
                        View.GONE
                    view?.findViewById<FlatButton>(R.id.text_empty_content_warning)?.visibility =
                        View.GONE
                    view?.findViewById<RelativeLayout>(R.id.report_sent_view)?.visibility =
                        View.VISIBLE
                    view?.findViewById<FlatButton>(R.id.button_bottom)?.setText(R.string.contact_us_sent_confirm_btn)
                    // Changes the meaning of the bottom button and the back button, as described
                    // at the isSent field.
                    isSent = true
                } else {
                    L.e(TAG, "report upload fail, code = ${response.code()}, message = ${response.message()}")
                    // A response code of 4 is handled as an expired refresh token and sends the
                    // user to the root screen instead of showing the failure dialog.
                    if (response.code() == 4) {
                        L.e(TAG, "refresh token expired")
                        view?.let {
                            Navigation.findNavController(it).navigateSafe(
                                ContactUsPageDirections.actionContactUsToRoot()
                            )
                        }
                    } else {
                        launchSendFailDialog()
                    }
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so that leaving the page does not log a failure or try
                // to show the fail dialog.
                if (e is CancellationException) throw e
                L.e(TAG, "reportsUpload onFailure > ${Utils.getStackTrace(e)}")
                launchSendFailDialog()
            } finally {
                view?.findViewById<LinearLayout>(R.id.loading_view)?.visibility =
                    View.GONE
            }
        }
    }

    /**
     * OK requests the missing permissions again through checkAndRequestPermission; Cancel leaves
     * the page.
     */
    private fun showRequestPermissionDialog(title: String, message: String) {
        activity?.run {
            permissionDialog = DialogHelper.showYesNoDialog(
                this,
                title,
                message,
                yes = getString(android.R.string.ok),
                no = getString(android.R.string.cancel),
                callback = object : DialogHelper.YesNoDialogCallback {
                    override fun onPositiveClicked() {
                        checkAndRequestPermission()
                    }

                    override fun onNegativeClicked() {
                        view?.let { Navigation.findNavController(it).navigateUp() }
                        viewModel.reset()
                    }
                }
            )
        }
    }

    /**
     * Runs on each state change. It first advances the log download from logState, then refreshes
     * the category title and widgets, and finally restores saved attachments. CONTINUED resumes a
     * Wheel download from the state's index, STARTED updates the progress, FINISHED marks the log
     * as complete, and any other state changes nothing here.
     */
    override fun invalidate() = withState(viewModel) {
        L.i(TAG, "invalidate state = $it")

        currentIndex = it.currentIndex
        when (it.logState) {
            FLogState.CONTINUED -> {
                // 1 -> start download process
                if (category == QuestionType.Wheel) {
                    L.w(TAG, "device connected and continue to log")
                    // Clamps the resume index to the last log index, so an index past the end
                    // restarts at 999 rather than beyond it.
                    if (currentIndex > 999) {
                        // make sure it not over end of index
                        currentIndex = 999
                    }
                    attemptToDownload(currentIndex)
                } else {
                    L.w(TAG, "device connected and not yet log")
                }
            }

            FLogState.STARTED -> {
                // 2 -> update progress bar
                val progress = ((currentIndex - 800).toFloat() / (999 - 800) * 100).toInt()
                L.d(TAG, "FLogState.STARTED > progress:$progress, currentIndex:$currentIndex, LOG_START:800, LOG_END:999")

                requireView().findViewById<ContentLoadingProgressBar>(R.id.download_progress)?.progress =
                    progress
                requireView().findViewById<MultiFontTextView>(R.id.category_description)?.text =
                    getString(R.string.contact_us_data_progress_msg_android, progress)
            }

            FLogState.FINISHED -> {
                // 3 -> log is downloaded. done!
                L.i(TAG, "download complete, time = ${(SystemClock.elapsedRealtime() - downloadTime) / 1000f} sec")

                requireView().findViewById<MultiFontTextView>(R.id.category_description)?.text =
                    getString(R.string.contact_us_data_attached)
                requireView().findViewById<ContentLoadingProgressBar>(R.id.download_progress)?.progress =
                    100

                isDownloadComplete = true
            }

            else -> {
            }
        }


        // Covers all four QuestionType values, so adding a value means adding a title here.
        requireView().findViewById<MultiFontTextView>(R.id.category_title)?.text = when (category) {
            QuestionType.None -> getString(R.string.contact_us_category)
            QuestionType.Wheel -> getString(R.string.contact_us_category_about_hub)
            QuestionType.App -> getString(R.string.contact_us_category_about_app)
            QuestionType.Other -> getString(R.string.contact_us_category_other)
        }

        // Only the Wheel category shows the log widgets. When the wheel is connected, a download
        // starts only while the state still reports INITIAL, so later invalidations leave it to
        // the when block above. When the wheel is disconnected, the description shows an error
        // hint instead of progress text.
        if (category == QuestionType.Wheel) {
            requireView().findViewById<MultiFontTextView>(R.id.category_description)?.visibility =
                View.VISIBLE
            requireView().findViewById<ContentLoadingProgressBar>(R.id.download_progress)?.visibility =
                View.VISIBLE

            if (it.isBleConnected) {
                if (it.logState == FLogState.INITIAL) {
                    // 1 -> start download process
                    attemptToDownload()
                }

            } else {
                requireView().findViewById<MultiFontTextView>(R.id.category_description)?.text =
                    getString(R.string.contact_us_data_progress_error_hint)
            }
        } else {
            requireView().findViewById<MultiFontTextView>(R.id.category_description)?.visibility =
                View.GONE
            requireView().findViewById<ContentLoadingProgressBar>(R.id.download_progress)?.visibility =
                View.GONE
        }

        // Refills a freshly created, empty adapter from the view model, for example after coming
        // back from the category screen. Once filled, the adapter is no longer empty, so later
        // invalidations do not add duplicates.
        if (adapter.itemCount == 0 && it.attachmentList.isNotEmpty()) {
            it.attachmentList.forEach { attachment ->
                adapter.addThumbnail(attachment)
            }
            updateAttachmentUI()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        L.w(TAG, "onActivityCreated")
        super.onActivityCreated(savedInstanceState)
    }

    /**
     * The chooser result comes back under the permission request code. A gallery pick carries a
     * content URI in data; a camera capture carries no data string, so the prepared cameraFilePath
     * is used instead. A cancelled result adds nothing and does not refresh the attachment UI.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        L.w(TAG, "onActivityResult request code = $requestCode, result = $resultCode")

        if (requestCode == REQUEST_ID_STORAGE_PERMISSION) {
            if (resultCode == Activity.RESULT_OK) {
                if (data?.dataString != null) {
                    L.i(TAG, "photo uri = ${data.dataString}")
                    val uri = Uri.parse(data.dataString)
                    adapter.addThumbnail(uri)
                } else if (cameraFilePath != null) {
                    L.i(TAG, "camera path = $cameraFilePath")
                    val uri = Uri.parse(cameraFilePath)
                    adapter.addThumbnail(uri)
                }

                updateAttachmentUI()
            }
            return
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Kept for the permission checks in checkAndRequestPermission.
        mContext = context
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Registers the back handler before the layout is inflated. onDestroyView unregisters the
        // same instance.
        TitleBar.inst()?.apply {
            setTitle(getString(R.string.contact_us_title), appTheme = AppTheme.LIGHT, homeButton = TitleBar.HomeButton.BACK)
            registerHomeListener(mHomeListener)
            show()
        }

        // The category is fixed when the view is created, so a category picked on another screen
        // takes effect when this page's view is created again.
        category = Config.questionType
        // Puts the shared view model back into its initial state each time the view is created.
        viewModel.initialState()
        return inflater.inflate(R.layout.page_contact_us, container, false)
    }

    override fun onDestroy() {
        mainScope.cancel()
        super.onDestroy()
    }

    override fun onDestroyView() {
        L.d(TAG, "onDestroyView()")
        super.onDestroyView()
        // Clears the shared category when the view is destroyed, so the next view creation reads
        // None unless it is set again in the meantime.
        Config.questionType = QuestionType.None
        TitleBar.inst()?.unregisterHomeListener(mHomeListener)
    }

    /**
     * Every entry in the map defaults to granted, so permissions that were already granted and
     * left out of the request still count as granted. If all three end up granted, nothing
     * happens. If none of the three should show a rationale, the user cannot be asked again and
     * explain() points to the settings screen. Otherwise a dialog offers to ask again. Empty
     * grantResults, as from an interrupted request, changes nothing.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == REQUEST_ID_STORAGE_PERMISSION) {
            val mapPermissionState = hashMapOf(
                Manifest.permission.CAMERA to PackageManager.PERMISSION_GRANTED,
                Manifest.permission.WRITE_EXTERNAL_STORAGE to PackageManager.PERMISSION_GRANTED,
                Manifest.permission.READ_EXTERNAL_STORAGE to PackageManager.PERMISSION_GRANTED
            )

            if (grantResults.isNotEmpty()) {
                for (i in permissions.indices) {
                    mapPermissionState[permissions[i]] = grantResults[i]
                }

                if (mapPermissionState[Manifest.permission.CAMERA]!! == PackageManager.PERMISSION_GRANTED &&
                    mapPermissionState[Manifest.permission.WRITE_EXTERNAL_STORAGE]!! == PackageManager.PERMISSION_GRANTED &&
                    mapPermissionState[Manifest.permission.READ_EXTERNAL_STORAGE]!! == PackageManager.PERMISSION_GRANTED
                ) {
                    return
                }

                activity?.let {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(
                             it,
                             Manifest.permission.CAMERA
                        ) &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(
                            it,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ) &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(
                            it,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                        )
                    ) {
                        explain(
                            getString(R.string.file_permission_title),
                            getString(R.string.file_permission_msg)
                        )
                        return
                    } else {
                        showRequestPermissionDialog(
                            getString(R.string.file_permission_title),
                            getString(R.string.file_permission_msg)
                        )
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        L.d(TAG, "onResume")
    }

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        L.w(TAG, "onViewCreated")
        super.onViewCreated(v, savedInstanceState)

        (activity as RootActivity).changeStatusBarUIColor(true)

        // Saves the current thumbnails to the view model before navigating, because the adapter is
        // rebuilt empty when this view is created again. It also hides the keyboard and passes the
        // current category to the picker screen.
        requireView().findViewById<RelativeLayout>(R.id.category_view)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(clickedView: View) {
                updateAttachment()

                val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(
                    requireView().findViewById<FontEditText>(R.id.issue_description_input)?.applicationWindowToken,
                    0
                )

                view?.let {
                    Navigation.findNavController(it)
                        .navigateSafe(ContactUsPageDirections.actionContactUsToQuestionCategory(category.value))
                }
            }
        })

        requireView().findViewById<LinearLayout>(R.id.attachment_icon)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(clickedView: View) {
                // Allows at most three attachments; at three the click does nothing and
                // updateAttachmentUI has already dimmed the icon.
                if (adapter.itemCount < 3) {
                    val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    captureIntent.resolveActivity(v.context.packageManager)

                    // The camera writes into a FileProvider URI for this file. The same file is
                    // kept as a "file:" path so onActivityResult can read it back. If the file
                    // cannot be made, the camera intent has no output extra and cameraFilePath is
                    // null.
                    val photoFile = Utils.getImageFile(v.context)
                    cameraFilePath = photoFile?.let {
                        "file:${photoFile.absolutePath}"
                    }

                    photoFile?.let {
                        val photoUri = FileProvider.getUriForFile(
                            v.context,
                            "com.galmetia.smartwheel.fileprovider",
                            it
                        )
                        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                    }

                    val galleryIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = "image/*"
                    }

                    // The chooser offers the gallery picker, with the camera capture added as an
                    // extra initial choice.
                    val chooserIntent = Intent(Intent.ACTION_CHOOSER).apply {
                        putExtra(Intent.EXTRA_INTENT, galleryIntent)
                        putExtra(Intent.EXTRA_TITLE, resources.getString(R.string.contact_us_attachment))
                        putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(captureIntent))
                    }

                    startActivityForResult(chooserIntent, REQUEST_ID_STORAGE_PERMISSION)
                }
            }
        })

        requireView().findViewById<RecyclerView>(R.id.thumbnail_list)?.layoutManager =
            LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        // The adapter is created here; the back handler, the click listeners and invalidate all
        // use this lateinit field, so it must exist before any of them runs.
        adapter = ThumbnailAdapter(this)
        requireView().findViewById<RecyclerView>(R.id.thumbnail_list)?.adapter = adapter

        requireView().findViewById<ImageView>(R.id.loading_animation)?.run {
            setBackgroundResource(R.drawable.loading_view_2600ms)
            (this.background as AnimationDrawable).start()
        }

        // Once the report is sent, this button closes the page. Before that, incomplete input
        // shows the warning and adds a pink asterisk to each missing field title. If the input is
        // ready but the log is still downloading, it offers to send without the log; otherwise it
        // sends.
        requireView().findViewById<FlatButton>(R.id.button_bottom)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(clickedView: View) {
                if (isSent) {
                    view?.let { Navigation.findNavController(it).navigateUp() }
                    viewModel.reset()
                } else {
                    if (!isInputDataReady()) {
                        // Can't send feedback
                        // 1. show warning text
                        requireView().findViewById<FlatButton>(R.id.text_empty_content_warning)?.visibility =
                            View.VISIBLE

                        // 2. if category is None, mark the category title with a pink asterisk
                        if (category == QuestionType.None) {
                            val categoryText = SimpleTextSpanBuilder().apply {
                                append(getString(R.string.contact_us_category))
                                append(" *", ForegroundColorSpan(ContextCompat.getColor(v.context, R.color.pink_text)))
                            }
                            requireView().findViewById<MultiFontTextView>(R.id.category_title)?.text =
                                categoryText.build()
                        }

                        // 3. if description txt is empty, mark the description title with a pink asterisk
                        if (requireView().findViewById<FontEditText>(R.id.issue_description_input)?.text.isNullOrEmpty()) {
                            val descriptionText = SimpleTextSpanBuilder().apply {
                                append(getString(R.string.contact_us_description_title))
                                append(" *", ForegroundColorSpan(ContextCompat.getColor(v.context, R.color.pink_text)))
                            }
                            requireView().findViewById<MultiFontTextView>(R.id.issue_description_title)?.text =
                                descriptionText.build()
                        }
                    } else if (!isDownloadComplete) {
                        launchForceSendDialog()
                    } else {
                        sendFeedback()
                    }
                }
            }
        })

        // Permissions are checked each time the view is created, so a missing camera or storage
        // permission is requested again on every visit.
        checkAndRequestPermission()
    }

    override val coroutineContext: CoroutineContext = mainScope.coroutineContext

    /**
     * Copies the adapter's list into the activity-scoped view model, where invalidate can restore
     * it after the view is recreated.
     */
    fun updateAttachment() {
        val attachments = adapter.dataList
        viewModel.setAttachmentList(attachments)
    }

    /**
     * Shows the thumbnail strip only when there is at least one thumbnail. It dims the attachment
     * icon at three thumbnails, the same limit that the click handler enforces.
     */
    fun updateAttachmentUI() {
        requireView().findViewById<RecyclerView>(R.id.thumbnail_list)?.visibility = if (adapter.itemCount > 0) {
            View.VISIBLE
        } else {
            View.GONE
        }

        requireView().findViewById<LinearLayout>(R.id.attachment_icon)?.alpha = if (adapter.itemCount >= 3) {
            0.3f
        } else {
            1f
        }
    }

    companion object {
        const val TAG = "ContactUsPage"
        /**
         * One request code is shared by the permission request and the photo chooser;
         * onRequestPermissionsResult and onActivityResult each receive only their own kind of
         * result.
         */
        private const val REQUEST_ID_STORAGE_PERMISSION = 87
    }
}
