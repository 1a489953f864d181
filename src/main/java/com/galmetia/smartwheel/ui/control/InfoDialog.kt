/*
 * A message dialog with no title that cannot be cancelled. Its title, message, button label and
 * flags travel in the arguments bundle built by one of two newInstance factories. onViewCreated
 * reads them back to fill the texts, choose which positive-button variant is visible and whether
 * the negative button shows. The click listener is attached only in onViewCreated, so
 * setOnClickListener must be called before the view is created.
 */
package com.galmetia.smartwheel.ui.control

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.fragment.app.DialogFragment
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.log.L

class InfoDialog : DialogFragment() {

    companion object {

        private val TAG = "InfoDialog"

        const val KEY_TITLE = "hint"
        const val KEY_MESSAGE = "message"
        const val KEY_BUTTON_TEXT = "button_text"

        const val KEY_IS_SINGLE = "isSingle"

        const val KEY_IS_ALERT = "isAlert"

        @JvmStatic
        fun newInstance(title: String, msg: String, isAlert: Boolean = false, isSingle: Boolean = false): InfoDialog {
            val args = Bundle()
            args.putString(KEY_TITLE, title)
            args.putString(KEY_MESSAGE, msg)
            args.putBoolean(KEY_IS_ALERT, isAlert)
            args.putBoolean(KEY_IS_SINGLE, isSingle)

            val dialog = InfoDialog()
            dialog.arguments = args
            return dialog
        }

        @JvmStatic
        fun newInstance(title: String, message: String, buttonText: String?, isAlert: Boolean = false): InfoDialog {
            val args = Bundle()
            args.putString(KEY_TITLE, title)
            args.putString(KEY_MESSAGE, message)
            args.putString(KEY_BUTTON_TEXT, buttonText)
            args.putBoolean(KEY_IS_ALERT, isAlert)

            val dialog = InfoDialog()
            dialog.arguments = args
            return dialog
        }
    }

    private var mButtonOnClick: View.OnClickListener? = null
    private var mBackgroundBitmap: Bitmap? = null

    /**
     * When there is no dialog object, showsDialog is turned off before the base call, so the
     * fragment is treated as a plain embedded view.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        if (dialog == null) {
            L.w(TAG, "onActivityCreated getDialog() is null")
            showsDialog = false
        }
        super.onActivityCreated(savedInstanceState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppDialog)
        setCancelable(false)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.info_dialog, container, false)

        return view
    }

    override fun onDestroyView() {
        if (mBackgroundBitmap != null) {
            mBackgroundBitmap!!.recycle()
        }
        mBackgroundBitmap = null
        super.onDestroyView()

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Missing arguments or keys give empty texts.
        requireView().findViewById<FlatButton>(R.id.title_text)?.setText(arguments?.getString(KEY_TITLE, ""))
        requireView().findViewById<FlatButton>(R.id.message_text)?.setText(arguments?.getString(KEY_MESSAGE, ""))

        // Missing arguments count as not an alert.
        val isAlert = arguments?.getBoolean(KEY_IS_ALERT, false) ?: false

        // Both variants get the same label; Bundle.getString returns the OK default when the key
        // is absent or holds null.
        requireView().findViewById<FlatButton>(R.id.button_positive_alert)?.setText(arguments?.getString(KEY_BUTTON_TEXT, getString(android.R.string.ok)))
        requireView().findViewById<FlatButton>(R.id.button_positive_normal)?.setText(arguments?.getString(KEY_BUTTON_TEXT, getString(android.R.string.ok)))

        // Exactly one variant is visible: the alert one when isAlert is true, the normal one
        // otherwise.
        requireView().findViewById<FlatButton>(R.id.button_positive_alert)?.visibility = if (isAlert) View.VISIBLE else View.GONE
        requireView().findViewById<FlatButton>(R.id.button_positive_normal)?.visibility = if (isAlert) View.GONE else View.VISIBLE

        // The listener goes on the enclosing button_positive layout, so both variants share it; if
        // none was set, null is passed.
        requireView().findViewById<RelativeLayout>(R.id.button_positive)?.setOnClickListener(mButtonOnClick)

        // The negative button is hidden only when isSingle is explicitly true. No listener is
        // attached to it here.
        requireView().findViewById<FlatButton>(R.id.button_negative)?.visibility = if (arguments?.getBoolean(KEY_IS_SINGLE) == true) View.GONE else View.VISIBLE
    }


    fun setOnClickListener(onClick: View.OnClickListener) {
        mButtonOnClick = onClick
    }

}
