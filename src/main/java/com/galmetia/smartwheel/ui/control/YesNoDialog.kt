/*
 * A non-cancelable dialog with a title, a message and one or two buttons, configured by an
 * arguments Bundle that the newInstance factories build. onViewCreated reads that Bundle to set
 * the texts and message gravity, choose which positive button style shows, and hide the negative
 * button when its text is empty. Click listeners come from the setters and are attached in
 * onViewCreated.
 */
package com.galmetia.smartwheel.ui.control

import android.graphics.Bitmap
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.fragment.app.DialogFragment

import com.galmetia.smartwheel.R

/**
 * Click listeners live only in fields, not in the arguments Bundle. Set them before the view is
 * created. A dialog that the system re-creates has no listeners, so it closes at once.
 */
class YesNoDialog : DialogFragment() {
    /**
     * Attached to the button_positive container rather than to either positive text view.
     */
    private var positiveClickListener: View.OnClickListener? = null
    private var negativeClickListener: View.OnClickListener? = null
    /**
     * The dialog owns this bitmap once it is passed in: onDestroyView recycles it, so the caller
     * must not use it afterwards.
     */
    private var mMapBitmap: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppDialog)

        // Back presses and outside touches do not close the dialog, so closing is left to code
        // such as the button listeners.
        isCancelable = false
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.yes_no_dialog, container, false)
    }

    override fun onDestroyView() {
        mMapBitmap?.recycle()
        mMapBitmap = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val bundle = arguments

        requireView().findViewById<FlatButton>(R.id.title_text)?.text = bundle?.getString(KEY_TITLE, "")
        requireView().findViewById<FlatButton>(R.id.message_text)?.text = bundle?.getString(KEY_MESSAGE, "")
        // Falls back to Gravity.CENTER both when the key is absent and when there are no
        // arguments.
        requireView().findViewById<FlatButton>(R.id.message_text)?.gravity = bundle?.getInt(KEY_GRAVITY, Gravity.CENTER) ?: Gravity.CENTER

        // isAlert chooses which of the two positive buttons is visible. Both get the same text,
        // which falls back to the platform OK string when the key is absent or holds null.
        val isAlert = bundle?.getBoolean(KEY_IS_ALERT, false) ?: false
        requireView().findViewById<FlatButton>(R.id.button_positive_alert)?.text =
                bundle?.getString(KEY_POSITIVE_BUTTON_TEXT, getString(android.R.string.ok))
        requireView().findViewById<FlatButton>(R.id.button_positive_normal)?.text =
                bundle?.getString(KEY_POSITIVE_BUTTON_TEXT, getString(android.R.string.ok))
        requireView().findViewById<FlatButton>(R.id.button_positive_alert)?.visibility =
                if (isAlert) View.VISIBLE else View.GONE
        requireView().findViewById<FlatButton>(R.id.button_positive_normal)?.visibility =
                if (isAlert) View.GONE else View.VISIBLE

        // Missing or empty text hides the negative button, so the two- and three-argument
        // factories give a single-button dialog.
        val negativeButtonText = bundle?.getString(KEY_NEGATIVE_BUTTON_TEXT, "")
        requireView().findViewById<FlatButton>(R.id.button_negative)?.visibility =
                if (negativeButtonText.isNullOrEmpty()) View.GONE else View.VISIBLE
        requireView().findViewById<FlatButton>(R.id.button_negative)?.text = negativeButtonText

        // If no setter was called, the listener is null and tapping does nothing.
        requireView().findViewById<RelativeLayout>(R.id.button_positive)?.setOnClickListener(positiveClickListener)
        requireView().findViewById<FlatButton>(R.id.button_negative)?.setOnClickListener(negativeClickListener)
    }

    fun setNegativeClickListener(onClick: View.OnClickListener) {
        negativeClickListener = onClick
    }

    fun setPositiveClickListener(onClick: View.OnClickListener) {
        positiveClickListener = onClick
    }

    companion object {
        private const val KEY_TITLE = "title"
        private const val KEY_MESSAGE = "message"
        private const val KEY_IS_ALERT = "isAlert"
        private const val KEY_GRAVITY = "gravity"
        private const val KEY_POSITIVE_BUTTON_TEXT = "positiveButtonText"
        private const val KEY_NEGATIVE_BUTTON_TEXT = "negativeButtonText"

        /**
         * Sets no button texts, so the dialog shows one normal positive button reading OK and no
         * negative button.
         */
        fun newInstance(title: String, msg: String): YesNoDialog {
            val bundle = Bundle()
            bundle.putString(KEY_TITLE, title)
            bundle.putString(KEY_MESSAGE, msg)

            val yesNoDialog = YesNoDialog()
            yesNoDialog.arguments = bundle

            return yesNoDialog
        }

        /**
         * Same as the two-argument form, plus the bitmap, which lives only in a field and is
         * recycled with the view.
         */
        fun newInstance(title: String, msg: String, bitmap: Bitmap): YesNoDialog {
            val bundle = Bundle()
            bundle.putString(KEY_TITLE, title)
            bundle.putString(KEY_MESSAGE, msg)

            val yesNoDialog = YesNoDialog()
            yesNoDialog.arguments = bundle
            yesNoDialog.mMapBitmap = bitmap

            return yesNoDialog
        }

        /**
         * With the defaults, the dialog uses the normal positive button and a centered message; a
         * null or empty negativeButtonText gives one button.
         */
        fun newInstance(
                title: String,
                message: String,
                positiveButtonText: String?,
                negativeButtonText: String?,
                isAlert: Boolean = false,
                gravity: Int = Gravity.CENTER
        ): YesNoDialog {
            val bundle = Bundle()
            bundle.putString(KEY_TITLE, title)
            bundle.putString(KEY_MESSAGE, message)
            // A null positiveButtonText is stored as null, and onViewCreated then shows OK.
            bundle.putString(KEY_POSITIVE_BUTTON_TEXT, positiveButtonText)
            bundle.putString(KEY_NEGATIVE_BUTTON_TEXT, negativeButtonText)
            bundle.putBoolean(KEY_IS_ALERT, isAlert)
            bundle.putInt(KEY_GRAVITY, gravity)

            val yesNoDialog = YesNoDialog()
            yesNoDialog.arguments = bundle

            return yesNoDialog
        }
    }
}
