/*
 * Reversibly scrambles and unscrambles strings by XORing their UTF-8 bytes with a repeating key
 * and carrying the result as Base64 text. The URL functions use the app's package name as the key.
 * The code functions take a key and fall back to the package name when it is null. Each call first
 * goes through getCompositeKey, which splits the key into two random-looking Base64 parts. getKey
 * then joins the parts back into the key bytes before xorValues changes the data in place.
 */
package com.galmetia.smartwheel.helper

import android.util.Base64

import com.galmetia.smartwheel.App

import kotlin.jvm.JvmStatic

object UrlManager {

    private fun decryptedUrl(encryptedUrl: String, compositedKey: Array<String>): String {
        val urlBytes = Base64.decode(encryptedUrl, Base64.DEFAULT)
        xorValues(
            urlBytes,
            getKey(compositedKey)
        )
        return urlBytes.toString(Charsets.UTF_8)
    }

    @JvmStatic
    fun getDecryptedUrl(encryptedUrl: String): String {
        return decryptedUrl(
            encryptedUrl,
            getCompositeKey()
        )
    }

    private fun getKey(compositedKey: Array<String>): ByteArray {
        val part1 = Base64.decode(compositedKey[0], Base64.DEFAULT)
        val part2 = Base64.decode(compositedKey[1], Base64.DEFAULT)

        val key = ByteArray(part1.size)
        // part2 was made as part1 XOR key, so XORing the two parts again cancels the random bytes.
        // For example, part1 0x5A with part2 0x3B gives back the key byte 0x61.
        for (i in part2.indices) {
            key[i] = (part1[i].toInt() xor part2[i].toInt()).toByte()
        }
        return key
    }

    private fun xorValues(msg: ByteArray, key: ByteArray): Int {
        var i = 0
        // The key repeats over the message, so with a 3-byte key, byte 4 uses key[1]. Running this
        // twice with the same key restores the input, which is why encrypting and decrypting share
        // it.
        while (i < msg.size) {
            msg[i] = (key[i % key.size].toInt() xor msg[i].toInt()).toByte()
            i++
        }
        return i
    }

    private fun encryptedUrl(url: String, compositedKey: Array<String>): String {
        val urlBytes = url.toByteArray(Charsets.UTF_8)
        xorValues(
            urlBytes,
            getKey(
                compositedKey
            )
        )
        return Base64.encodeToString(urlBytes, Base64.DEFAULT)
    }

    fun getEncryptedUrl(decryptedUrl: String): String {
        return encryptedUrl(decryptedUrl, getCompositeKey())
    }

    fun getDecryptedCode(encryptedCode: String, key: String?): String {
        return decryptedCode(encryptedCode, getCompositeKey(key))
    }

    private fun decryptedCode(encryptedCode: String, compositedKey: Array<String>): String {
        val onceUrlBytes = Base64.decode(encryptedCode, Base64.DEFAULT)
        xorValues(
            onceUrlBytes,
            getKey(compositedKey)
        )
        return onceUrlBytes.toString(Charsets.UTF_8)
    }

    private fun encryptedCode(code: String, compositedKey: Array<String>): String {
        val codeBytes = code.toByteArray(Charsets.UTF_8)
        xorValues(
            codeBytes,
            getKey(
                compositedKey
            )
        )
        return Base64.encodeToString(codeBytes, Base64.DEFAULT)
    }

    fun getEncryptedCode(code: String, key: String?): String {
        return encryptedCode(code, getCompositeKey(key))
    }

    private fun getCompositeKey(srcKey: String? = null): Array<String> {
        val key = srcKey ?: App.context.packageName

        // generate part1 with random values, its length equals the key's length
        var i = 0
        val part1 = ByteArray(key.length)
        val part2 = ByteArray(key.length)
        // get key bytes
        val part3 = key.toByteArray(
            Charsets.UTF_8
        )

        while (i < key.length) {
            // The random bytes differ on every call, yet getKey still recovers the same key from
            // the two parts.
            part1[i] = (256 * Math.random()).toInt().toByte()

            // init part2 with x-or part 1 and 3
            part2[i] = (part1[i].toInt() xor part3[i].toInt()).toByte()
            i++
        }

        // encode to string
        return arrayOf(
            Base64.encodeToString(part1, Base64.DEFAULT),
            Base64.encodeToString(part2, Base64.DEFAULT)
        )
    }
}
