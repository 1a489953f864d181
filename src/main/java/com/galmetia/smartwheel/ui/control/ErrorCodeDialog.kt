/*
 * A dialog with no title that cannot be cancelled, holding two numeric fields (error type and
 * error code) and one button. The caller sets the button listener before the view is created, then
 * reads the fields through getErrorType and getErrorCode, which use requireView and throw if no
 * view exists yet. An empty field reads as 0; text that is not an integer makes toInt throw
 * NumberFormatException.
 */
package com.galmetia.smartwheel.ui.control

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.fragment.app.DialogFragment
import com.galmetia.smartwheel.R

class ErrorCodeDialog : DialogFragment() {

    companion object {
        fun newInstance() = ErrorCodeDialog()
    }


    /**
     * Attached only in onViewCreated, so it must be set before the view is created to take effect.
     */
    private var positiveClickListener: View.OnClickListener? = null;

    public fun getErrorType(): Int {
        val editErrorType =
            requireView().findViewById<View>(R.id.editErrorType) as FontEditText?

        val errorTypeStr = editErrorType?.text


        var errorType = 0
        // An empty or absent field gives 0, not an exception.
        if(errorTypeStr != null && errorTypeStr.length != 0) {
            errorType = errorTypeStr.toString().toInt()
        }

        return errorType
    }
    public fun getErrorCode(): Int {

        val editErrorCode =
            requireView().findViewById<View>(R.id.editErrorCode) as FontEditText?

        val errorCodeStr = editErrorCode?.text

        var errorCode = 0
        if(errorCodeStr != null && errorCodeStr.length != 0) {
            errorCode = errorCodeStr.toString().toInt()
        }

        return errorCode
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.AppDialog)
        setCancelable(false)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.error_code_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If no listener was set, null is passed and the button does nothing.
        requireView().findViewById<RelativeLayout>(R.id.button_try)?.setOnClickListener(positiveClickListener)
    }


    fun setPositiveClickListener(onClick: View.OnClickListener) {
        positiveClickListener = onClick


    }
}
