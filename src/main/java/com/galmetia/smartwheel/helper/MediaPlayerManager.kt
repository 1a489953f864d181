/*
 * A MediaPlayer subclass cached per tag. newInstance returns the live player for a tag, or creates
 * and stores one. release removes it from the cache, so the tag can get a fresh player later.
 * setupAndPrepare then loads an asset range and starts asynchronous preparation.
 */
package com.galmetia.smartwheel.helper

import android.content.res.AssetFileDescriptor
import android.media.MediaPlayer
import android.view.Surface
import com.galmetia.smartwheel.log.L
import java.io.IOException

class MediaPlayerManager private constructor(private val tag: String) : MediaPlayer() {
    override fun release() {
        super.release()
        MP_LIST.remove(tag)
    }

    /**
     * Needs a player in its idle state. A wrong state or an unreadable descriptor is logged, not
     * thrown, and in that case the listeners are never attached.
     */
    fun setupAndPrepare(
        afd: AssetFileDescriptor,
        surface: Surface?,
        preparedListener: OnPreparedListener?,
        errorListener: OnErrorListener?
    ) {
        try {
            setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            setSurface(surface)
            isLooping = false
            prepareAsync()
            setOnPreparedListener(preparedListener)
            setOnErrorListener(errorListener)
        } catch (ise: IllegalStateException) {
            L.e(tag, "setMediaPlayer $ise, ${Utils.getStackTrace(ise)}")
        } catch (io: IOException) {
            L.e(tag, "setMediaPlayer $io, ${Utils.getStackTrace(io)}")
        }
    }

    companion object {
        private val MP_LOCK = Any()
        /**
         * Maps each tag to its unreleased player; newInstance reads and writes it under MP_LOCK.
         */
        private val MP_LIST = HashMap<String, MediaPlayerManager>()

        // Returns the cached player for the tag, creating one if needed
        @JvmStatic
        fun newInstance(tag: String): MediaPlayerManager? {
            var mediaPlayer: MediaPlayerManager?
            synchronized(MP_LOCK) {
                if (MP_LIST.isNotEmpty() && MP_LIST.containsKey(tag)) {
                    mediaPlayer = MP_LIST[tag]
                } else {
                    mediaPlayer = MediaPlayerManager(tag)
                    MP_LIST[tag] = mediaPlayer!!
                }
            }
            return mediaPlayer
        }
    }
}
