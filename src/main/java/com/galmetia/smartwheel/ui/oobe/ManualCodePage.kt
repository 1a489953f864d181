/*
 * Collects a six-character pairing code typed by the user while a raw-resource video above the
 * field shows where to find it. When the view is created, the page sizes the video to the screen
 * width, starts it once the player reports it is prepared, and focuses the input. The text watcher
 * submits by itself as soon as the field holds six characters, navigating to pairing loading with
 * the code and the UUID pairing method. The lifecycle methods share `isVideoPrepared`: pause stops
 * the video and hides the keyboard, resume reloads the video and shows the keyboard again, and
 * destroy clears the flag and releases the player.
 */
package com.galmetia.smartwheel.ui.oobe

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.navigation.Navigation
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.RootActivity
import com.galmetia.smartwheel.data.entities.TitleBarInfo
import com.galmetia.smartwheel.data.enums.PairingMethod
import com.galmetia.smartwheel.helper.AnalyticManager
import com.galmetia.smartwheel.helper.navigateSafe
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.ui.TitleBarPage
import com.galmetia.smartwheel.ui.control.FontEditText
import com.galmetia.smartwheel.ui.control.TextureVideoView

class ManualCodePage : TitleBarPage() {

    companion object {
        const val TAG = "ManualCodePage"
    }

    override fun onPause() {
        L.d(TAG, "onPause")
        super.onPause()
        // Pausing the video and hiding the keyboard here keeps neither running while another
        // screen or app is in front; the hide uses the input field's window token.
        requireView().findViewById<TextureVideoView>(R.id.video)?.pause()
        (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(requireView().findViewById<FontEditText>(R.id.uuid_input)?.windowToken, 0)
    }

    override fun onResume() {
        super.onResume()
        (activity as RootActivity).changeStatusBarUIColor(true)
        // The flag is true only after this view's player has fired its prepared callback, so the
        // source is reloaded only when returning to a video that had already started.
        if (isVideoPrepared) {
            requireView().findViewById<TextureVideoView>(R.id.video)?.setDataSource(resources.openRawResourceFd(R.raw.swa_uuid))
        }
        requireView().findViewById<FontEditText>(R.id.uuid_input)?.requestFocus()
        (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .toggleSoftInputFromWindow(requireView().findViewById<FontEditText>(R.id.uuid_input)?.applicationWindowToken, InputMethodManager.SHOW_FORCED, 0)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the flag stops a recreated view from reloading the source in `onResume` before
        // its own prepared callback has run.
        isVideoPrepared = false
        requireView().findViewById<TextureVideoView>(R.id.video)?.release()
    }

    override fun layoutResId(): Int = R.layout.page_manual_code
    /**
     * Set by the video's prepared callback, read in `onResume` and reset in `onDestroyView`.
     */
    var isVideoPrepared = false
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        L.d(TAG, "onViewCreated")
        super.onViewCreated(view, savedInstanceState)
        AnalyticManager.sendScreen(requireActivity(), "pairing_uuid")

        requireView().findViewById<TextureVideoView>(R.id.video)?.let { video ->
            val params = video.layoutParams
            // Keep the video's 1080x494 aspect ratio at the screen width
            params.height = video.resources.displayMetrics.widthPixels * 494 / 1080
            // Integer arithmetic truncates: a 720-pixel-wide screen gives 720 * 494 / 1080 = 329.
            video.layoutParams = params
            video.requestLayout()

            L.d(TAG, "setDataSource")
            video.setDataSource(video.resources.openRawResourceFd(R.raw.swa_uuid))
            video.setListener(
                object : TextureVideoView.MediaPlayerListener {
                    override fun onVideoPrepared() {
                        // The flag is set before playback so that a later `onResume` knows the
                        // player had reached the prepared state.
                        isVideoPrepared = true
                        video.play()
                    }

                    override fun onVideoEnd() {
                    }
                }
            )
        }

        requireView().findViewById<FontEditText>(R.id.uuid_input)?.let { input ->
            input.requestFocus()
            input.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}

                override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
                override fun afterTextChanged(text: Editable?) {
                    text?.let { et ->
                        if (et.length == 6) {
                            val uuid = input.text.toString()
                            // The code is read before clearing. The clear fires this watcher again
                            // with length 0, which does not match, and it leaves the field empty
                            // if the user navigates back.
                            input.text?.clear()
                            Navigation.findNavController(view).navigateSafe(
                                ManualCodePageDirections.actionManualCodeToPairingLoading(
                                    uuid,
                                    PairingMethod.UUID.value
                                )
                            )
                        }
                    }
                }
            })
        }
    }

    override fun setupTitleBar(): TitleBarInfo? {
        return TitleBarInfo(R.string.uuid_title, dividerVisible = false)
    }
}
