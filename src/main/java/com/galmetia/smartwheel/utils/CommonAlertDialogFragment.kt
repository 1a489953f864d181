/*
 * Shows a one-button alert dialog whose title and message come from the Bundle given to
 * newInstance.
 */
package com.galmetia.smartwheel.utils

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment

class CommonAlertDialogFragment: DialogFragment() {
    companion object {
        /**
         * The title key is the string "hint", not "title".
         */
        const val ARG_TITLE = "hint"
        const val ARG_MSG = "msg"

        /**
         * Callers fill the bundle with ARG_TITLE and ARG_MSG; the bundle is used as given.
         */
        fun newInstance(bundle: Bundle): CommonAlertDialogFragment {
            val fragment = CommonAlertDialogFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(context)
        val title: String?
        val msg: String?
        if (arguments != null) {
            val args = arguments!!
            title = args.getString(ARG_TITLE)
            msg = args.getString(ARG_MSG)
        } else {
            // Without any arguments, the literal texts hint and msg are shown.
            title = "hint"
            msg = "msg"
        }

        builder.setTitle(title)
        builder.setMessage(msg)
        builder.setPositiveButton("Ok", object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                // Ok only dismisses the dialog; no result goes back to the caller.
                dismiss()
            }
        })
        return builder.create()
    }
}
