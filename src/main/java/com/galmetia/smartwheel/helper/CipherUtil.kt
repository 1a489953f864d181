/*
 * Turns hex strings into byte arrays and decrypts hex ciphertext with AES/CBC/PKCS7Padding.
 * compositeKey fills a 32-byte key, reading bytes from mac starting at index 0 and from uId's
 * first 16 hex pairs starting at index 16. compositeIV puts those same uId bytes into a 16-byte
 * IV. If parsing fails, the key and IV builders log the error and return the partly filled array,
 * while decrypt and hexStrToByteArray return null.
 */
package com.galmetia.smartwheel.helper

import galmetia.com.smartwheelsdk.EeyoLog

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object CipherUtil {

    fun compositeKey(mac: String?, uId: String?): ByteArray {
        val wheelKey: ByteArray = ByteArray(32)
        return try {
            if (mac != null) {
                // Each pair of hex characters becomes one byte. For example, "3F" parses to 63,
                // and "FF" parses to 255, which toByte wraps to -1. With an odd length the last
                // character is ignored.
                for (macx in 0 until mac.length / 2) {
                    val macsub = mac.substring(macx * 2, (macx * 2) + 2)
                    val wheelKey_temp = macsub.toInt(16)
                    wheelKey[macx] = wheelKey_temp.toByte()
                }
            }
            if (uId != null) {
                // This needs at least 32 hex characters. A shorter uId throws in substring, and
                // the bytes already written are kept.
                for (uIdx in 0..15) {
                    val uidsub = uId.substring(uIdx * 2, (uIdx * 2) + 2)
                    val wheelKey_temp = uidsub.toInt(16)
                    wheelKey[uIdx + 16] = wheelKey_temp.toByte()
                }
            }
            wheelKey
        } catch (e: Exception) {
            EeyoLog.e("getWheelKey:" + e + "," + EeyoLog.getStackTrace(e))
            return wheelKey
        }
    }

    fun compositeIV(uId: String?): ByteArray {
        val IVKey: ByteArray = ByteArray(16)
        return try {
            if (uId != null) {
                // These are the same bytes that compositeKey writes at indices 16 to 31.
                for (uIdx in 0..15) {
                    val uidsub = uId.substring(uIdx * 2, (uIdx * 2) + 2)
                    val uidByte = uidsub.toInt(16)
                    IVKey[uIdx] = uidByte.toByte()
                }
            }
            IVKey
        } catch (e: Exception) {
            EeyoLog.e("getIVX:" + e + "," + EeyoLog.getStackTrace(e))
            return IVKey
        }
    }

    fun decrypt(encrypted: String, wheelKey: ByteArray?, IVKey: ByteArray?): ByteArray? {
        return try {
            // A null key or IV throws here, and decrypt returns null.
            val aesKey: SecretKeySpec = SecretKeySpec(wheelKey, "AES")
            val iv: IvParameterSpec = IvParameterSpec(IVKey)
            val cipherDeAES = Cipher.getInstance("AES/CBC/PKCS7Padding")
            cipherDeAES.init(Cipher.DECRYPT_MODE, aesKey, iv)
            val inputBytes = ByteArray(encrypted.length / 2)
            for (i in 0 until encrypted.length / 2) {
                val decToHex = encrypted.substring(i * 2, (i * 2) + 2)
                val decToHex_temp = decToHex.toInt(16)
                inputBytes[i] = decToHex_temp.toByte()
            }
            // A key or IV that does not match the ciphertext usually fails the padding check, and
            // decrypt returns null.
            val decryptedBytes = cipherDeAES.doFinal(inputBytes)
            decryptedBytes
        } catch (e: Exception) {
            EeyoLog.e("decrypt:" + e + EeyoLog.getStackTrace(e));
            return null
        }
    }

    /**
     * Any non-hex pair throws in toInt and gives null. An odd-length string drops its final
     * character.
     */
    fun hexStrToByteArray(hex: String): ByteArray? {
        return try {
            val byteArray: ByteArray = ByteArray(hex.length / 2)
            for (i in 0 until hex.length / 2) {
                val tmp = hex.substring(i * 2, (i * 2) + 2)
                byteArray[i] = tmp.toInt(16).toByte()
            }
            byteArray
        } catch (e: Exception) {
            EeyoLog.e("hexStringToByteArray:" + e + "," + Utils.getStackTrace(e))
            return null
        }
    }

}
