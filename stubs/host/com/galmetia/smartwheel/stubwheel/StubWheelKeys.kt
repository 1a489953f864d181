// Stands in for the key material shared by the wheel's firmware and the maker's web server (the
// real scheme is not in this project). The stand-in wheel and the stand-in server both use these
// functions, so what the server hands the app is what the wheel accepts:
// - tempKey: the wheel's device key itself. The server's exchangeTempKey returns it as cipherText1
//   (AES-256-CBC, key = wheel GUID bytes + user id bytes, IV = user id bytes, as the app's
//   Utils.extractTempKey decrypts it); certification hashes it (challengeDigest).
// - cipherText2 (exchangeTempKey / exchangeResetKey, hex, sent by the app to the wheel in 0xB6):
//   AES-256-CBC/PKCS5 of randNumB, key = SHA-256(device key), IV = first 16 bytes of randNumA,
//   randNumA/randNumB being the 32 + 32 bytes of the wheel's 0xB5 reply.
// - FOTA key (downloadPackage cipherText2, Base64, sent by the app in 0xBB):
//   SHA-256(device key ‖ randNumA ‖ randNumB).
package com.galmetia.smartwheel.stubwheel

import galmetia.com.smartwheelsdk.SecurityKeyUtil
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object StubWheelKeys {

    fun cipherText2(deviceKey: ByteArray, randNumA: ByteArray, randNumB: ByteArray): ByteArray =
        cipher(Cipher.ENCRYPT_MODE, deviceKey, randNumA).doFinal(randNumB)

    /** True when cipherText2 decrypts, under this device key and randNumA, to randNumB. */
    fun checkCipherText2(deviceKey: ByteArray, randNumA: ByteArray, randNumB: ByteArray, cipherText2: ByteArray): Boolean =
        try {
            cipher(Cipher.DECRYPT_MODE, deviceKey, randNumA).doFinal(cipherText2).contentEquals(randNumB)
        } catch (e: Exception) {
            false
        }

    fun fotaKey(deviceKey: ByteArray, randNumA: ByteArray, randNumB: ByteArray): ByteArray =
        sha256(deviceKey, randNumA, randNumB)

    /** What the app sends in 0xA2: SHA-256(tempKey ‖ challenge ‖ SecurityKeyUtil.lastPart). */
    fun challengeDigest(tempKey: ByteArray, challenge: ByteArray): ByteArray =
        sha256(tempKey, challenge, SecurityKeyUtil.lastPart)

    fun hexToBytes(hex: String): ByteArray = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    fun bytesToHex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    private fun cipher(mode: Int, deviceKey: ByteArray, randNumA: ByteArray): Cipher =
        Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
            init(mode, SecretKeySpec(sha256(deviceKey), "AES"), IvParameterSpec(randNumA.copyOf(16)))
        }

    private fun sha256(vararg parts: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").run {
            parts.forEach { update(it) }
            digest()
        }
}
