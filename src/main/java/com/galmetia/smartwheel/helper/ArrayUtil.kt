package com.galmetia.smartwheel.helper

import com.galmetia.smartwheel.log.L
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object ArrayUtil {

    private val TAG = ArrayUtil::class.java.simpleName

    /**
     * SHA-512 digest (64 bytes) of the data, or null when the platform has no SHA-512.
     */
    @JvmStatic
    fun getSHA512(data: ByteArray): ByteArray? {
        return try {
            MessageDigest.getInstance("SHA-512").digest(data)
        } catch (e: NoSuchAlgorithmException) {
            L.e(TAG, "getSHA512 > $e")
            null
        }
    }

    /**
     * Same output as EeyoLog.getStringData: "arr[2]=01 FF ", or a marker for null.
     */
    @JvmStatic
    fun getStringData(arr: ByteArray?): String {
        if (arr == null)
            return "null(param is null)"
        val builder = StringBuilder("arr[${arr.size}]=")
        for (b in arr)
            builder.append(String.format("%02X ", b))
        return builder.toString()
    }

    /**
     * The int values of a reply (one byte each) in the same form: {1, 255} gives "arr[2]=01 FF ".
     */
    @JvmStatic
    fun getStringData(arr: IntArray?): String {
        if (arr == null)
            return "null(param is null)"
        val builder = StringBuilder("arr[${arr.size}]=")
        for (i in arr)
            builder.append(String.format("%02X ", i))
        return builder.toString()
    }
}
