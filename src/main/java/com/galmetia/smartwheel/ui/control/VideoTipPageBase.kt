/*
 * Plays a page's video from an asset descriptor on a TextureView sized to cover the screen, with a
 * title and description shown over it. Subclasses supply the layout, video size, texts and
 * descriptor. Playback needs both a surface and a visible page, so whichever comes last calls
 * setupAndPrepare: onSurfaceTextureAvailable or setUserVisibleHint(true). onPrepared then starts
 * the video from position 0. The listeners and lifecycle callbacks share surface and isPrepared to
 * decide whether to prepare, start, reset, pause or resume.
 */
package com.galmetia.smartwheel.ui.control

import android.content.res.AssetFileDescriptor
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.helper.MediaPlayerManager
import com.galmetia.smartwheel.helper.Utils
import com.galmetia.smartwheel.log.L

abstract class VideoTipPageBase : Page() {
    /**
     * Created in onViewCreated and null before then; every use goes through ?., so earlier calls
     * do nothing.
     */
    private var mediaPlayer: MediaPlayerManager? = null

    /**
     * Runs when setupAndPrepare finishes. It marks the player prepared and starts from 0 only if
     * the page is visible at that moment; a hidden page stays prepared but not started.
     */
    private val mOnPreparedListener = object : MediaPlayer.OnPreparedListener {
        override fun onPrepared(mp: MediaPlayer) {
            isPrepared = true
            L.i(TAG, "page $pageIndex onPrepared")

            try {
                if (userVisibleHint) {
                    L.d(TAG, "onPrepared, page $pageIndex start")
                    mp.seekTo(0)
                    mp.start()
                }
            } catch (e: IllegalStateException) {
                // An IllegalStateException, thrown when the player's state does not allow seekTo
                // or start, is logged rather than rethrown.
                L.e(TAG, "onPrepared ${e.message}")
            }
        }
    }

    /**
     * Clears isPrepared. For error codes 100 or 1 on a visible page, it prepares the same video
     * again on the current surface and passes itself as the error listener, so a repeated error
     * retries again.
     */
    private val mOnErrorListener = object : MediaPlayer.OnErrorListener {
        override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
            L.e(
                TAG,
                "get error, page $pageIndex, what: $what, extra: $extra, mp hash = ${mp.hashCode()}"
            )
            isPrepared = false

            //try to re-prepare after error
            if ((what == 100 || what == 1) && userVisibleHint) {
                videoDescriptor(pageIndex)?.let {
                    mediaPlayer?.setupAndPrepare(
                        it,
                        surface,
                        mOnPreparedListener,
                        this
                    )
                }
            }
            // Returning false reports the error as unhandled, so MediaPlayer also calls its
            // completion listener if one is set.
            return false
        }
    }

    /**
     * The layout returned here is inflated in onCreateView; videoWidth and videoHeight give the
     * aspect ratio that onViewCreated uses to size the TextureView.
     */
    protected abstract fun layoutRes(): Int
    /**
     * fileRes() is passed to MediaPlayerManager.newInstance, or TAG is passed when it returns
     * null.
     */
    protected abstract fun fileRes(): String?
    protected abstract fun titleText(resId: Int): String?
    protected abstract fun descriptionText(resId: Int): String?
    protected abstract fun videoWidth(): Int
    protected abstract fun videoHeight(): Int
    /**
     * Returns the asset for a page index; a null result skips preparation wherever it is used.
     */
    protected abstract fun videoDescriptor(index: Int): AssetFileDescriptor?

    // set TRUE by SurfaceTextureListener::onSurfaceTextureAvailable
    var isAvailable: Boolean = false
        private set
    // set TRUE by OnPreparedListener::onPrepared
    private var isPrepared: Boolean = false

    /**
     * Read from PAGE_INDEX in onViewCreated; it stays 0 until then and when the argument is
     * missing.
     */
    private var pageIndex = 0

    /**
     * Non-null only while the TextureView's SurfaceTexture is available, which lets
     * setUserVisibleHint(true) prepare immediately.
     */
    private var surface: Surface? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(layoutRes(), container, false) as ViewGroup
    }

    /**
     * Runs after onViewCreated, so pageIndex and mediaPlayer are set before any surface callback
     * reads them.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val videos = requireView().findViewById<TextureView?>(R.id.top_video)
        videos?.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
                L.d(TAG, "onSurfaceTextureAvailable, page $pageIndex, $width*$height")

                isAvailable = true
                surface = Surface(surfaceTexture)

                // Prepares only if the page is already visible and a player exists that is not
                // playing; a hidden page waits for setUserVisibleHint(true), which will find the
                // surface non-null.
                if (userVisibleHint && mediaPlayer?.isPlaying == false) {
                    videoDescriptor(pageIndex)?.run {
                        mediaPlayer?.setupAndPrepare(this, surface, mOnPreparedListener, mOnErrorListener)
                    }
                }
            }

            override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
                L.d(TAG, "onSurfaceTextureSizeChanged page $pageIndex, size: $width*$height")
            }

            override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
                L.d(TAG, "onSurfaceTextureDestroyed, page $pageIndex")
                isAvailable = false
                // Releasing the Surface and clearing isPrepared means the next surface needs a
                // fresh setupAndPrepare.
                surface?.release()
                surface = null
                isPrepared = false
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true
            }

            override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {
            }
        }
    }

    /**
     * Sizes the video to cover the whole screen at its own aspect ratio, then reads the arguments,
     * creates the player and fills the texts.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val screenWidth = Utils.getScreenWidth(context)
        val screenHeight = Utils.getScreenHeight(context)
        val screenRatio: Float = screenWidth.toFloat() / screenHeight.toFloat()
        val movieRatio: Float = videoWidth().toFloat() / videoHeight().toFloat()

        // The cast throws if top_video is missing or its params are not MarginLayoutParams.
        val lpBackground = (requireView().findViewById<TextureView>(R.id.top_video)?.layoutParams
                as ViewGroup.MarginLayoutParams)
        // If the screen is relatively wider than the video, the width matches the screen and the
        // height overflows; otherwise the height matches and the width overflows. Example: a
        // 1080x1920 screen (0.5625) and a 1080x2400 video (0.45) give width 1080 and height
        // 1080*2400/1080 = 2400.
        if (screenRatio >= movieRatio) {
            lpBackground.width = screenWidth
            lpBackground.height = (screenWidth * (videoHeight() / videoWidth().toFloat())).toInt()
        } else {
            lpBackground.width = (screenHeight * (videoWidth() / videoHeight().toFloat())).toInt()
            lpBackground.height = screenHeight
        }

        val buttonHeight = arguments?.getInt(BUTTON_HEIGHT, 0) ?: 0
        // Continuing the example with buttonHeight 120: bottomMargin = 2400 - 1920 - 120*3/2 =
        // 300. The 3/2 uses integer division, so a buttonHeight of 101 gives 151.
        if (Utils.getScreenHeight(context) < lpBackground.height) {
            lpBackground.bottomMargin = lpBackground.height -
                    Utils.getScreenHeight(context) - buttonHeight * 3 / 2

            L.w(
                TAG, "page index = ${arguments?.getInt(PAGE_INDEX)}, " +
                        "lpBackground.height = ${lpBackground.height}, " +
                        "screenHeight = ${Utils.getScreenHeight(context)}, " +
                        "buttonHeight = $buttonHeight, " +
                        "margin = ${lpBackground.bottomMargin}"
            )
        }
        requireView().findViewById<TextureView?>(R.id.top_video)?.layoutParams = lpBackground

        pageIndex = arguments?.getInt(PAGE_INDEX) ?: 0
        mediaPlayer = MediaPlayerManager.newInstance(fileRes() ?: TAG)

        val lpDetail = (requireView().findViewById<LinearLayout>(R.id.text_tutorial)?.layoutParams
                as ViewGroup.MarginLayoutParams)
        // Adds the button height to the text block's bottom margin, which raises the text by that
        // amount.
        lpDetail.bottomMargin += buttonHeight
        requireView().findViewById<LinearLayout>(R.id.text_tutorial)?.layoutParams = lpDetail

        requireView().findViewById<FlatButton>(R.id.text_tutorial_title)?.text =
            titleText(arguments?.getInt(TITLE, 0) ?: 0)
        requireView().findViewById<FlatButton>(R.id.text_tutorial_description)?.text =
            descriptionText(arguments?.getInt(DESCRIPTION, 0) ?: 0)
    }

    /**
     * On true, it prepares at once if the surface exists; otherwise onSurfaceTextureAvailable
     * prepares later. On false, it resets the player only if it was prepared.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        if (isVisibleToUser) {
            if (surface != null) {
                // A null descriptor means there is nothing to play, so it returns without
                // preparing.
                val afd = videoDescriptor(pageIndex) ?: return

                try {
                    mediaPlayer
                        ?.setupAndPrepare(
                            afd, surface,
                            mOnPreparedListener, mOnErrorListener
                        )
                } catch (e: Exception) {
                    L.e(TAG, "setup and prepare error, page $pageIndex: ${e.message}")
                }
            }
        } else {
            if (isPrepared) {
                // Reset the player when the page is no longer visible
                mediaPlayer?.reset()
            }
        }
    }

    companion object {
        private const val TAG = "VideoTipPageBase"
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Keeps onResume from starting a player whose view, and therefore surface, is gone.
        isPrepared = false
    }

    override fun onPause() {
        super.onPause()
        // Rewinds before pausing, so onResume restarts the video from the beginning.
        if (mediaPlayer?.isPlaying == true) {
            try {
                mediaPlayer?.seekTo(0)
                mediaPlayer?.pause()
            } catch (e: IllegalStateException) {
                L.e(TAG, "onPause ${e.message}")
            }
        }
    }

    override fun onResume() {
        super.onResume()

        L.d(TAG, "onResume isPlaying: ${mediaPlayer?.isPlaying} isPrepared: $isPrepared")
        // Starts only a prepared player that is not playing; a player that is still preparing is
        // started by onPrepared instead.
        if (mediaPlayer?.isPlaying == false && isPrepared) {
            try {
                mediaPlayer?.seekTo(0)
                mediaPlayer?.start()
                L.d(TAG, "onResume start")
            } catch (e: IllegalStateException) {
                L.e(TAG, "onResume ${e.message}")
            }
        }
    }
}
