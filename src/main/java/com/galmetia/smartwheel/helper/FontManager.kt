package com.galmetia.smartwheel.helper

import android.content.Context
import android.graphics.Typeface
import com.galmetia.smartwheel.log.L

/**
 * Typefaces by font file name, loaded once from the app's assets/fonts folder. A null or empty
 * name, or a font that is not there, gives null.
 */
object FontManager {
    private const val TAG = "FontManager"
    private val fonts = HashMap<String, Typeface?>()

    @JvmStatic
    fun getFont(context: Context, name: String?): Typeface? {
        if (name.isNullOrEmpty()) return null
        if (!fonts.containsKey(name)) {
            fonts[name] = try {
                Typeface.createFromAsset(context.assets, "fonts/$name")
            } catch (e: RuntimeException) {
                L.w(TAG, "getFont > $name: $e")
                null
            }
        }
        return fonts[name]
    }
}
