/*
 * Plays a clip from an asset file descriptor through one MediaPlayer at a time, drawing onto a
 * Surface made from this view's SurfaceTexture. setDataSource releases the previous player and
 * prepares a new one asynchronously. play and pause do nothing until the prepared callback has set
 * the prepared flag. The Surface and the player may appear in either order, and whichever comes
 * second connects them.
 */
package com.galmetia.smartwheel.ui.control

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.util.AttributeSet
import android.view.Surface
import android.view.TextureView
import com.galmetia.smartwheel.log.L

/**
 * Plays a video clip on a TextureView through a MediaPlayer. Each setDataSource prepares the clip
 * anew; the listener hears when it is prepared and when it has ended.
 */
class TextureVideoView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : TextureView(context, attrs, defStyleAttr), TextureView.SurfaceTextureListener {

    interface MediaPlayerListener {
        fun onVideoPrepared()

        fun onVideoEnd()
    }

    private var mediaPlayer: MediaPlayer? = null
    private var surface: Surface? = null
    private var listener: MediaPlayerListener? = null
    private var looping = false
    /**
     * Only the prepared callback sets this, and release clears it, so it always refers to the
     * current player.
     */
    private var prepared = false

    init {
        surfaceTextureListener = this
    }

    fun setListener(listener: MediaPlayerListener?) {
        this.listener = listener
    }

    fun setLooping(looping: Boolean) {
        this.looping = looping
        mediaPlayer?.isLooping = looping
    }

    fun setDataSource(afd: AssetFileDescriptor) {
        // release clears prepared, so play() waits for the new clip to finish preparing.
        release()
        val player = MediaPlayer()
        mediaPlayer = player
        try {
            player.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            afd.close()
            player.isLooping = looping
            // If the surface is not ready yet, onSurfaceTextureAvailable attaches it later.
            surface?.let { player.setSurface(it) }
            player.setOnPreparedListener {
                prepared = true
                listener?.onVideoPrepared()
            }
            player.setOnCompletionListener { listener?.onVideoEnd() }
            // Preparation runs in the background. An exception thrown before this point is only
            // logged, and the player then never reports prepared, so play() does nothing.
            player.prepareAsync()
        } catch (e: Exception) {
            L.e(TAG, "setDataSource: $e")
        }
    }

    fun play() {
        if (prepared) {
            mediaPlayer?.start()
        }
    }

    fun pause() {
        if (prepared && mediaPlayer?.isPlaying == true) {
            mediaPlayer?.pause()
        }
    }

    fun release() {
        prepared = false
        mediaPlayer?.release()
        mediaPlayer = null
    }

    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        surface = Surface(surfaceTexture).also { mediaPlayer?.setSurface(it) }
    }

    override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
    }

    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        mediaPlayer?.setSurface(null)
        surface?.release()
        surface = null
        // Returning true lets the SurfaceTexture be released once this returns. The player is
        // detached and the Surface released first, so nothing still draws to it.
        return true
    }

    override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {
    }

    companion object {
        private const val TAG = "TextureVideoView"
    }
}
