/*
 * Shows a non-cancelable dialog with a message, a ProgressView bar and a percentage label.
 * newInstance puts the message into the fragment arguments, and onCreateView binds the views and
 * shows that message. setProgress then updates the bar and the label together, so it must only be
 * called after the view has been created.
 */
package com.galmetia.smartwheel.ui.control

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.galmetia.smartwheel.R
import java.util.Locale

class ProgressDialog : DialogFragment() {

    companion object {
        private const val KEY_MESSAGE = "message"

        /**
         * The message is kept in the arguments bundle rather than in a field, so it is restored
         * when the fragment is recreated.
         */
        fun newInstance(message: String?): ProgressDialog {
            val dialog = ProgressDialog()
            val bundle = Bundle()
            bundle.putString(KEY_MESSAGE, message)
            dialog.arguments = bundle
            return dialog
        }
    }

    private lateinit var progressView: ProgressView
    private lateinit var percentText: FlatButton
    private lateinit var message: FlatButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.AppDialog)
        isCancelable = false
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.progress_dialog, container, false)
        progressView = rootView.findViewById(R.id.progress)
        percentText = rootView.findViewById(R.id.percent_text)
        message = rootView.findViewById(R.id.message)

        arguments?.let {
            message.text = it.getString(KEY_MESSAGE)
        }

        return rootView
    }

    fun setProgress(progress: Int, max: Int) {
        // Values above max are capped, so neither the bar nor the label goes past full.
        val currentProgress = if (progress > max) max else progress
        progressView.setProgress(currentProgress, max)

        // Float division keeps the fraction: 30 of 120 gives 25, shown as "25%". With max 0 the
        // capped value is 0, 0/0 gives NaN, and toInt turns that into 0.
        val percent = (currentProgress.toFloat() / max.toFloat() * 100).toInt()
        percentText.text = String.format(Locale.getDefault(), "%d%%", percent)
    }

}
