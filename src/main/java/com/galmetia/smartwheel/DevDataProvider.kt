/*
 * Loads an optional developer JSON file, debug_account.json, into a lazily created singleton that
 * holds a default wheel list and username/password pairs. inst looks for the file in the external
 * storage root, or in the app's external files directory if opening the first one throws
 * FileNotFoundException. It reads the whole file and parses it with JsonUtils into a new instance.
 * When no file is found, or reading or parsing fails, it falls back to a plain instance whose
 * arrays are null, so callers get a non-null object.
 */
package com.galmetia.smartwheel

import android.content.Context
import android.os.Environment
import android.util.Log

import com.galmetia.smartwheel.helper.JsonUtils
import com.galmetia.smartwheel.helper.Utils
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.WheelData
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.File
import java.io.FileNotFoundException
import java.io.FileReader
import java.io.IOException

class DevDataProvider private constructor() {
    /**
     * Stays null unless the JSON has a "DefaultWheelList" array.
     */
    @SerializedName("DefaultWheelList") @Expose var defaultWheelList: Array<WheelData>? = null

    @SerializedName("KeyOfTheLock") @Expose var keyOfTheLock: Array<KeyOfTheLock>? = null

    /**
     * One entry of the "KeyOfTheLock" array; either field is null when the JSON leaves it out.
     */
    data class KeyOfTheLock(
        @SerializedName("Username") @Expose val username: String?,
        @SerializedName("Password") @Expose val password: String?
    )

    companion object {
        private const val TAG = "DevDataProvider"
        /**
         * Set by the first inst call; later calls return it before taking the lock.
         */
        private var instance: DevDataProvider? = null
        @JvmStatic
        fun inst(context: Context): DevDataProvider {
            var tmp = instance
            if (tmp != null)
                return tmp
            synchronized(DevDataProvider) {
                var reader: FileReader? = null
                try {
                    val path: File? = Environment.getExternalStorageDirectory()
                    val file = File(path, "debug_account.json")
                    // A missing file is not an error: reader stays null and a plain instance is
                    // built below.
                    reader = if (file.exists()) FileReader(file) else null
                } catch (e: FileNotFoundException) {
                    Log.e(TAG, "cannot get external storage directory")
                    val path = context.getExternalFilesDir(null)
                    val file = File(path, "debug_account.json")
                    reader = if (file.exists()) FileReader(file) else null
                }
                try {
                    if (reader != null) {
                        val builder: StringBuilder = StringBuilder()
                        val cbuf: CharArray = CharArray(4096)
                        var len: Int = 0
                        // Reads in 4096-char chunks until read returns -1 at end of file, e.g. a
                        // 5000-char file takes one full chunk and then 904 chars.
                        while (reader.read(cbuf).also { len = it } > 0) {
                            builder.append(cbuf, 0, len)
                        }
                        instance = JsonUtils.fromJson<DevDataProvider>(builder.toString(), DevDataProvider::class.java)
                    } else {
                        instance = DevDataProvider()
                    }
                } catch (e: Exception) {
                    // After a read or parse failure, instance may still be null and is then set by
                    // the fallback below.
                    L.e(TAG, "get asset json file error: ${e}, ${Utils.getStackTrace(e)}")
                } finally {
                    if (reader != null) {
                        try {
                            reader.close()
                        } catch (e: IOException) {
                            L.w(TAG, "exception ${e}")
                        }
                    }
                }
            }
            tmp = instance
            // Covers the case where the exception path above left instance unset.
            if (tmp == null) {
                synchronized(DevDataProvider) {
                    tmp = DevDataProvider()
                    instance = tmp
                }
            }
            return tmp!!
        }
    }
}
