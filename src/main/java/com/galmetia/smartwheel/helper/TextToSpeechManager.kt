package com.galmetia.smartwheel.helper

import android.speech.tts.TextToSpeech

import com.galmetia.smartwheel.App

import java.util.Locale

object TextToSpeechManager {
    /**
     * Created when the object is first used; the engine binds asynchronously, and the language is
     * set only when onInit reports success.
     */
    private var tts: TextToSpeech? =
        TextToSpeech(
            App.context,
            oninit(),
        )

    fun speak(
        text: String,
    ) {
        // QUEUE_FLUSH drops anything still being spoken.
        tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, null)
    }

    /**
     * Stops what is being spoken; the engine stays for the next speak
     */
    fun onPause() {
        tts?.stop()
    }

    /**
     * Sets the TTS language once the engine has initialized
     */
    private fun oninit(): TextToSpeech.OnInitListener =
        object : TextToSpeech.OnInitListener {
            override fun onInit(status: Int) {
                if (status != TextToSpeech.ERROR) {
                    tts?.setLanguage(Locale.US)
                }
            }
        }
}
