/*
 * Runs the landing screen: it hides the title bar, plays a looping welcome video behind the
 * sign-up and sign-in buttons, and fades those buttons in after a delay. View setup wires the
 * buttons to actions from LandingPageDirections, starts Utils.getGlobalService in the fragment's
 * main coroutine scope, and queues handler messages that start each button's animation. The
 * lifecycle callbacks pause the video on pause and reload it on resume once it has been prepared.
 * On view destruction they drop pending messages and release the player. A resume whose activity
 * intent has the path /sign_in goes straight to sign in.
 */
package com.galmetia.smartwheel.ui.oobe

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.Navigation
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.helper.DialogHelper
import com.galmetia.smartwheel.helper.navigateSafe
import com.galmetia.smartwheel.helper.Utils
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.ui.control.FlatButton
import com.galmetia.smartwheel.ui.control.Page
import com.galmetia.smartwheel.ui.control.TextureVideoView
import com.galmetia.smartwheel.ui.control.TitleBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The class is its own MainScope, so coroutines launched here last until cancel() in onDestroy,
 * not only as long as the view.
 */
class LandingPage : Page(), CoroutineScope by MainScope() {
    companion object {
        const val TAG = "LandingPage"

        const val MSG_SIGNUP_BUTTON: Int = 1
        const val MSG_SIGNIN_BUTTON: Int = 2

        fun newInstance(): LandingPage = LandingPage()
    }

    /**
     * Only the video listener sets this, and onDestroyView clears it, so onResume reloads the
     * video only for a view whose video was already prepared once.
     */
    private var isVideoPrepared: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        L.d(TAG, "onCreateView >")

        TitleBar.inst()?.apply {
            hide()
        }

        DialogHelper.dismiss()

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.page_landing, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        launch(Dispatchers.Main) {
            Utils.getGlobalService()
        }
        (view.findViewById(R.id.btn_signup) as FlatButton?)?.apply {
            setOnClickListener {
                // 什麼狀態要打開註冊? 一進來一定是還沒註冊的人
                val action = LandingPageDirections
                    .actionLandingToBaseWeb(
                        getString(R.string.signup_title),
                        Config.urlRegister
                    )

                Navigation.findNavController(it)
                    .navigateSafe(action)
            }
        }
        (view.findViewById(R.id.btn_signin) as FlatButton?)?.apply {
            setOnClickListener {
                val action = LandingPageDirections.actionLandingToSignIn()
                Navigation.findNavController(it).navigateSafe(action)
            }
        }
        (view.findViewById(R.id.video) as TextureVideoView?)?.apply {
            setLooping(true)
            setDataSource(resources.openRawResourceFd(R.raw.swa_welcome))
            setListener(object : TextureVideoView.MediaPlayerListener {
                override fun onVideoPrepared() {
                    isVideoPrepared = true
                    play()
                }

                override fun onVideoEnd() {
                }
            })
        }

        setBeginningAnimation()
    }

    override fun onResume() {
        super.onResume()
        // On the first resume after onViewCreated the flag is still false, so the data source set
        // there is kept; on later resumes the video that onPause paused is loaded again.
        if(isVideoPrepared){
            (requireView().findViewById(R.id.video) as TextureVideoView?)?.apply {
                setDataSource(this@LandingPage.resources.openRawResourceFd(R.raw.swa_welcome))
            }
        }

        val uri = activity?.intent?.data
        L.d(TAG, "onResume > uri=$uri")
        if ("/sign_in" == uri?.path) {
            view?.let {
                // Clearing the intent data makes the deep link act once; otherwise every later
                // resume of this page would navigate to sign in again.
                activity?.intent?.data = null
                Navigation.findNavController(it)
                    .navigateSafe(LandingPageDirections.actionLandingToSignIn())
            }
        }
    }

    override fun onPause() {
        super.onPause()
        L.d(TAG, "onPause")
        (requireView().findViewById(R.id.video) as TextureVideoView?)?.apply {
            pause()
        }
    }

    override fun onStop() {
        super.onStop()
        L.d(TAG, "onStop")
    }

    override fun onDestroyView() {
        isVideoPrepared = false
        // Pending delayed messages are removed first, because their handler calls requireView,
        // which would throw once the view is gone.
        animateHandler.removeCallbacksAndMessages(null)
        (requireView().findViewById(R.id.video) as TextureVideoView?)?.apply {
            release()
        }
        // super.onDestroyView runs last, so requireView still returns the view while the video is
        // released.
        super.onDestroyView()
    }

    override fun onDestroy() {
        cancel()
        super.onDestroy()
    }

    override fun onDetach() {
        super.onDetach()
        L.d(TAG, "onDetach")
    }

    // ----------------------------------------------------------------------------------------
    // Animation
    // ----------------------------------------------------------------------------------------

    private val signupBtnAnimator = AnimatorSet()
    private val signinBtnAnimator = AnimatorSet()

    /**
     * Runs on the main looper and returns true for the two known message codes; any other code
     * returns false and goes on to default handling.
     */
    private val animateHandler: Handler = Handler(Looper.getMainLooper(), object :
        Handler.Callback {
        override fun handleMessage(message: Message): Boolean {
            when (message.what) {
                MSG_SIGNUP_BUTTON -> {
                    signupBtnAnimator.start()
                    // The button becomes visible in the same step that its fade and slide start.
                    requireView().findViewById<FlatButton>(R.id.btn_signup)
                        .visibility = View.VISIBLE
                    return true
                }
                MSG_SIGNIN_BUTTON -> {
                    signinBtnAnimator.start()
                    requireView().findViewById<FlatButton>(R.id.btn_signin)
                        .visibility = View.VISIBLE
                    return true
                }
            }
            return false
        }

    })

    private fun setBeginningAnimation() {
        // Each button slides from dy down to 0 while its alpha goes from 0 to 1, both over 700 ms.
        val dy = Utils.dipToPixel(10f)
        // construct animation for sign up button
        signupBtnAnimator.apply {
            (this.playTogether(
                ObjectAnimator.ofFloat(requireView().findViewById(R.id.btn_signup), View.TRANSLATION_Y, dy, 0f),
                ObjectAnimator.ofFloat(requireView().findViewById(R.id.btn_signup), View.ALPHA, 0f, 1f)
            ))
            this.duration = 700
        }

        // construct animation for sign in button
        signinBtnAnimator.apply {
            (this.playTogether(
                ObjectAnimator.ofFloat(requireView().findViewById(R.id.btn_signin), View.TRANSLATION_Y, dy, 0f),
                ObjectAnimator.ofFloat(requireView().findViewById(R.id.btn_signin), View.ALPHA, 0f, 1f)
            ))
            this.duration = 700
        }

        // send message
        animateHandler.apply {
            // Sign up starts at 800 ms and ends at 1500 ms, and sign in starts at 1000 ms and ends
            // at 1700 ms, so the two overlap by 500 ms.
            sendEmptyMessageDelayed(MSG_SIGNUP_BUTTON, 800)
            sendEmptyMessageDelayed(MSG_SIGNIN_BUTTON, 1000)
        }
    }

}
