/*
 * Shows update prompts one dialog at a time from one queue held by the singleton. addDialog
 * enqueues a notice and shows it only when the queue was empty. showDialog peeks without removing,
 * so the visible notice stays at the head until a dialog button callback removes it. The FOTA skip
 * path then calls showDialog again to show the next entry; the app update buttons only remove.
 */
package com.galmetia.smartwheel.ui

import android.view.View

import androidx.fragment.app.FragmentActivity
import androidx.navigation.Navigation

import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.data.enums.UpdateNotice
import com.galmetia.smartwheel.helper.DialogHelper
import com.galmetia.smartwheel.helper.Utils
import com.galmetia.smartwheel.helper.navigateSafe
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config

import java.util.LinkedList
import java.util.Queue

object UpdateDialogQueue : IDialogQueue {
    private const val TAG = "DialogQueue"
    /**
     * Head is the notice shown now or waiting to be shown; it leaves the queue only through
     * remove.
     */
    private val dialogQueue: Queue<UpdateNotice> = LinkedList()

    override fun size(): Int = dialogQueue.size

    /**
     * Queue.remove throws NoSuchElementException when the queue is empty, so each call must match
     * one shown notice.
     */
    fun remove(): UpdateNotice = dialogQueue.remove()

    /**
     * Both buttons drop the head; the update button also opens the Play Store, and neither button
     * shows the next queued notice.
     */
    private fun showAppUpdateDialog(activity: FragmentActivity) {
        DialogHelper.showTopBottomDialog(activity,
                activity.getString(R.string.app_update_dialog_title),
                activity.getString(R.string.app_update_dialog_msg),
                activity.getString(R.string.update_btn),
                activity.getString(R.string.general_skip_btn), false,
                callback = object : DialogHelper.YesNoDialogCallback {
                    override fun onPositiveClicked() {
                        L.d(TAG, "onPositiveClicked")
                        remove()
                        Utils.navigateToPlayStore(activity)
                    }

                    override fun onNegativeClicked() {
                        L.d(TAG, "onNegativeClicked")
                        remove()
                    }
                })
    }

    /**
     * forceUpdate chooses the forced message and passes null as the negative label; the update
     * button passes the same flag to the release note page.
     */
    private fun showFotaNotifyDialog(activity: FragmentActivity, view: View, forceUpdate: Boolean) {
        DialogHelper.showTopBottomDialog(activity,
                activity.getString(R.string.fota_update_dialog_title),
                activity.getString(if(forceUpdate) R.string.fota_force_update_dialog_msg else R.string.fota_update_dialog_msg),
                activity.getString(R.string.update_btn),
                if(forceUpdate) null else activity.getString(R.string.general_skip_btn), false,
                callback = object : DialogHelper.YesNoDialogCallback {
                    override fun onPositiveClicked() {
                        remove()
                        Navigation.findNavController(view).navigateSafe(MainPageDirections.actionMainToFotaReleaseNote(forceUpdate))
                    }

                    override fun onNegativeClicked() {
                        remove()
                        // Reuses the same view to show the next queued notice right after this one
                        // is dropped.
                        showDialog(view)
                    }
                })
    }

    /**
     * [view] is used for navigation from the FOTA dialogs and is passed on to [showDialog].
     */
    override fun addDialog(type: UpdateNotice, view: View?) {
        L.d(TAG, "addDialog > type: $type")
        dialogQueue.add(type)
        // Example: adding APP_UPDATE to an empty queue gives size 1 and shows it; adding
        // FOTA_UPDATE while it is open gives size 2 and only queues it.
        if (dialogQueue.size == 1)
            showDialog(view)
    }

    override fun showDialog(view: View?) {
        L.d(TAG, "showDialog > dialogQueue size: ${dialogQueue.size}")
        // Peek keeps the head queued. If Config.activity is null, or a FOTA notice has no view,
        // nothing shows and the head stays, which blocks later addDialog calls from showing.
        dialogQueue.peek()?.let { type ->
            try {
                Config.activity?.let { activity ->
                    when (type) {
                        UpdateNotice.FOTA_UPDATE -> {
                            view?.let { showFotaNotifyDialog(activity, it, false) }
                        }
                        UpdateNotice.FOTA_UPDATE_FORCE -> {
                            view?.let { showFotaNotifyDialog(activity, it, true) }
                        }
                        UpdateNotice.APP_UPDATE -> showAppUpdateDialog(activity)
                    }
                }
            } catch (exc: Exception) {
                // Exceptions raised while building the dialog are logged and do not reach the
                // caller; the notice stays queued.
                L.w(TAG, "showDialog > $exc")
            }
        }
    }
}
