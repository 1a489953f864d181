/*
 * Encrypts and decrypts text with an RSA key pair kept in the Android keystore under KEY_NAME,
 * generated on first use and reused afterwards. getInstance hands out one shared instance, whose
 * constructor loads the stored pair or creates a 2048-bit one. encrypt cuts the UTF-8 text into
 * chunks of at most 32 bytes and encrypts each with PKCS#1 padding. It Base64-encodes the results
 * and joins them with commas, and decrypt reverses each step and concatenates the plaintexts.
 * Failures inside are logged and returned as null rather than thrown. release deletes the entry
 * and clears keyStore, so the next getInstance builds a fresh instance with a new pair.
 */
package com.galmetia.smartwheel.helper

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.annotation.RequiresApi
import com.galmetia.smartwheel.log.L
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.math.BigInteger
import java.nio.charset.StandardCharsets
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.util.Calendar
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.security.auth.x500.X500Principal

@RequiresApi(Build.VERSION_CODES.M)
class EncryptManager {

    /**
     * Guards the key fields. The constructor, release, encryptSplit and decryptSplit all hold it
     * while using them.
     */
    private val lock = Object()

    /**
     * Null after release or when KeyStore.getInstance failed. getInstance treats null here as a
     * reason to build a new instance.
     */
    private var keyStore: KeyStore? = null
        get() {
            return field
        }
        set(value) {
            field = value
        }

    /**
     * Stays null if generation or lookup failed, and then encryptSplit and decryptSplit return
     * null. encryptSplit uses this key and decryptSplit uses privateKey.
     */
    private var publicKey: PublicKey? = null
        get() {
            return field
        }
        set(value) {
            field = value
        }

    private var privateKey: PrivateKey? = null
        get() {
            return field
        }
        set(value) {
            field = value
        }

    constructor() {
        L.d("EncryptManager:init:+")
        synchronized(lock) {
            try {
                keyStore = KeyStore.getInstance("AndroidKeyStore")

                // AndroidKeyStore must be loaded before it can be queried. It takes no stream or
                // password, hence null.
                keyStore?.load(null)

                // A missing alias means first use or a prior release, so a new pair is generated.
                // Otherwise the stored pair is reused, which keeps earlier ciphertext decryptable.
                if (keyStore?.containsAlias(KEY_NAME) == false) {
                    L.d("EncryptManager:createKey: $KEY_NAME")

                    val start = Calendar.getInstance()

                    val end = Calendar.getInstance()
                    // Validity runs 50 years from now. The subject and serial number below only
                    // fill in the pair's self-signed certificate.
                    end.add(Calendar.YEAR, 50)

                    // The key may encrypt and decrypt, and only PKCS1 padding is allowed. This
                    // matches the RSA/ECB/PKCS1Padding transformation used in both directions.
                    val spec = KeyGenParameterSpec.Builder(KEY_NAME, KeyProperties.PURPOSE_DECRYPT or KeyProperties.PURPOSE_ENCRYPT)
                            .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                            .setCertificateSubject(X500Principal("CN=Sample Name, O=Android Authority"))
                            .setCertificateSerialNumber(BigInteger.ONE)
                            .setKeyValidityStart(start.time)
                            .setKeyValidityEnd(end.time)
                            .setKeySize(2048)
                            .build()

                    val gen: KeyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")

                    gen.initialize(spec)

                    val pair = gen.generateKeyPair()

                    publicKey = pair.public
                    privateKey = pair.private
                } else {
                    L.d("EncryptManager:contains:$KEY_NAME")

                    // The safe cast leaves both keys null if the stored entry is not a
                    // PrivateKeyEntry.
                    val entry: KeyStore.PrivateKeyEntry? = keyStore?.getEntry(KEY_NAME, null) as? KeyStore.PrivateKeyEntry

                    publicKey = entry?.certificate?.publicKey
                    privateKey = entry?.privateKey
                }
            } catch (e: Exception) {
                L.e("EncryptManager:init:$e,${getStackTrace(e)}")
                e.printStackTrace()
            } catch (e: Error) {
                L.e("EncryptManager:init:err:$e,${getStackTrace(e)}")
                e.printStackTrace()
            }
        }
        L.d("EncryptManager:init-: $publicKey, $privateKey")
    }

    /**
     * Deletes the alias and clears keyStore, so getInstance replaces this instance. The
     * replacement generates a new pair, and text encrypted with the deleted pair can no longer be
     * decrypted.
     */
    fun release() {
        L.d("EncryptManager:release+")
        synchronized(lock) {
            try {
                val store = KeyStore.getInstance("AndroidKeyStore")
                store.load(null)

                if (store.containsAlias(KEY_NAME)) {
                    L.d("EncryptManager:deInit:deleteEntry:$KEY_NAME")
                    store.deleteEntry(KEY_NAME)
                }

                keyStore = null
            } catch (e: Exception) {
                L.e("EncryptManager:deInit:$e,${Utils.getStackTrace(e)}")
            } catch (e: Error) {
                L.e("EncryptManager:deInit:err:$e,${getStackTrace(e)}")
                e.printStackTrace()
            }
        }
        L.d("EncryptManager:release-")
    }

    companion object {
        const val KEY_NAME = "gn_keystore"

        /**
         * Returns to - from bytes starting at from, zero-filling past the end. With an original of
         * size 10, from 8 and to 12, it gives 4 bytes, the last 2 zero. encryptSplit clamps to to
         * the array size, so there it is an exact copy.
         */
        fun copyOfRange(original: ByteArray, from: Int, to: Int): ByteArray {
            val newLength = to - from

            val copy = ByteArray(newLength)
            System.arraycopy(original, from, copy, 0, original.size.minus(from).coerceAtMost(newLength))

            return copy
        }

        /**
         * Renders the trace into a String for the log. Returns null if ex is null or printing
         * fails.
         */
        private fun getStackTrace(ex: Throwable?): String? {
            if (ex == null) {
                return null
            }

            try {
                val errors = StringWriter()
                ex.printStackTrace(PrintWriter(errors))
                return errors.toString()
            } catch (e: Exception) {
                L.e("EncryptManager:getStackTrace:$e")
            } catch (e: Error) {
                L.e("EncryptManager:getStackTrace:$e")
            }

            return null
        }

        @JvmStatic
        fun getInstance(): EncryptManager {
            // An instance whose keyStore is null is dropped so a new one is built. This retries
            // keystore setup after a release or a failed construction.
            if (cachedInstance?.keyStore == null) {
                cachedInstance = null
            }

            // Double-checked: the volatile read skips the lock on the fast path. The second check
            // inside synchronized stops two threads from both constructing.
            return cachedInstance ?: synchronized(this) {
                cachedInstance ?: EncryptManager().also { encryptManager ->
                    cachedInstance = encryptManager
                }
            }
        }

        @Volatile
        private var cachedInstance: EncryptManager? = null
    }

    /**
     * Concatenates decrypted chunks with no separator, undoing the chunking done in encryptSplit.
     */
    private fun appendString(s: Array<String>?): String? {
        if (s == null) {
            L.e("appendString is null")
            return null
        }

        val sb = StringBuilder()
        for (a in s) {
            sb.append(a)
        }

        return sb.toString()
    }

    /**
     * Joins with commas, which never occur in Base64 output, so decrypt can split on them
     * unambiguously. A single element comes back unchanged.
     */
    private fun arrayToStrWithComma(s: Array<String>?): String? {
        if (s == null) {
            L.e("arrayToStrWithComma is null")
            return null
        }

        val sb = StringBuilder()
        for (i in s.indices) {
            if (i == s.size - 1) {
                sb.append(s[i])
            } else {
                sb.append(s[i])
                sb.append(",")
            }
        }

        return sb.toString()
    }

    private fun decryptSplit(securedSplit: Array<String>?): Array<String>? {
        synchronized(lock) {
            try {
                if (keyStore == null || publicKey == null || privateKey == null) {
                    L.w("EncryptManager:decrypt(arr): $keyStore, $publicKey, $privateKey")
                    return null
                }

                if (securedSplit == null || securedSplit.isEmpty()) {
                    L.w("EncryptManager:decrypt is null, $securedSplit")
                    return null
                }

                val results = mutableListOf<String>()

                // One Cipher serves every chunk. Each CipherInputStream ends with doFinal, which
                // resets the cipher to its initialised state for the next piece.
                val output = Cipher.getInstance("RSA/ECB/PKCS1Padding")

                output.init(Cipher.DECRYPT_MODE, privateKey)

                for (secured in securedSplit) {
                    // Stops at the first chunk that fails, and the count check below turns a
                    // partial result into null. For example, three chunks with the second failing
                    // give 1 result against 3, so the method returns null.
                    val result = decryptBase64(secured, output) ?: break
                    results.add(result)
                }

                if (results.size != securedSplit.size) {
                    L.w("EncryptManager:decrypt arr count is wrong,${results.size},${securedSplit.size}")
                    return null
                }

                return results.toTypedArray()
            } catch (e: Exception) {
                L.e("decrypt:$e\n${getStackTrace(e)}")
                e.printStackTrace()
            } catch (e: Error) {
                L.e("EncryptManager:decrypt:err:$e\n${getStackTrace(e)}")
                e.printStackTrace()
            }
        }
        return null
    }

    /**
     * Each chunk becomes a String on its own. This is sound only because encryptSplit ends chunks
     * on character boundaries.
     */
    private fun decryptBase64(secured: String?, output: Cipher): String? {
        try {
            if (keyStore == null || publicKey == null || privateKey == null || secured == null) {
                L.w("EncryptManager:decrypt(s): $keyStore, $publicKey, $privateKey")
                return null
            }

            if (secured.isEmpty()) {
                L.w("EncryptManager:decrypt(0): len is 0")
                return null
            }

            // Base64.DEFAULT decoding skips the line breaks that encodeToString inserted.
            val inputStream: InputStream = ByteArrayInputStream(Base64.decode(secured, Base64.DEFAULT))
            val input = CipherInputStream(inputStream, output)

            var nextByte: Int
            val bytes = mutableListOf<Byte>()
            // Reads byte by byte until end of stream, when the cipher finishes and releases the
            // plaintext.
            while (input.read().also { nextByte = it } != -1) {
                bytes.add(nextByte.toByte())
            }

            val plainSize = bytes.size
            val plain = ByteArray(plainSize)
            for (i in 0 until plainSize) {
                plain[i] = bytes[i]
            }

            return String(plain, 0, plainSize, StandardCharsets.UTF_8)
        } catch (e: Exception) {
            L.e("EncryptManager:decryptBase64:$e\n${getStackTrace(e)}")
            e.printStackTrace()
        } catch (e: Error) {
            L.e("EncryptManager:decryptBase64:err:$e\n${getStackTrace(e)}")
            e.printStackTrace()
        }

        return null
    }

    /**
     * Returns one Base64 ciphertext per chunk. Returns null when keys are missing, the text is
     * null or empty, or any step throws.
     */
    private fun encryptSplit(initialText: String?): Array<String>? {
        synchronized(lock) {
            try {
                if (keyStore == null || publicKey == null || privateKey == null || initialText == null) {
                    L.w("EncryptManager:encrypt(0): $keyStore, $publicKey, $privateKey")
                    return null
                }

                if (initialText.isEmpty()) {
                    L.w("EncryptManager:encrypt(0): len is 0")
                    return null
                }

                val original = initialText.toByteArray(StandardCharsets.UTF_8)
                val secureds = mutableListOf<String>()

                var head = 0
                // A 2048-bit key allows at most 245 plaintext bytes per PKCS1 block. For example, 70
                // bytes encrypt as three chunks: 0-32, 32-64 and 64-70.
                var next = 32

                // RSA only takes small blocks, so the text is encrypted in 32-byte chunks
                while (head < original.size) {
                    next = if (next > original.size) original.size else next
                    // Keep each multi-byte UTF-8 character whole within one chunk.
                    while (next < original.size && next > head + 1 && (original[next].toInt() and 0xC0) == 0x80) {
                        next--
                    }
                    // Take 31 ASCII bytes followed by a 3-byte character at 31-33. original[32] is
                    // a continuation byte, so next drops to 31 and this chunk is 0-31. The next
                    // chunk starts at 31 with next at 63.
                    val split = copyOfRange(original, head, next)

                    // A fresh Cipher is used for each chunk. Closing the stream below runs
                    // doFinal, which yields one 256-byte block for the 2048-bit key.
                    val output = Cipher.getInstance("RSA/ECB/PKCS1Padding")
                    output.init(Cipher.ENCRYPT_MODE, publicKey)

                    val outputStream = ByteArrayOutputStream()
                    val input = CipherOutputStream(outputStream, output)

                    input.write(split)
                    // close() is what triggers doFinal, so reading outputStream before it would
                    // give no ciphertext.
                    input.close()

                    // DEFAULT inserts line breaks, which stay inside the piece and contain no
                    // comma.
                    val secured = Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT)
                    secureds.add(secured)

                    // next advances from the adjusted boundary, so a shortened chunk does not make
                    // the following one longer than 32 bytes.
                    head = next
                    next += 32
                }

                if (secureds.size > 0) {
                    return secureds.toTypedArray()
                }
            } catch (e: Exception) {
                L.e("EncryptManager:encrypt:$e\n${getStackTrace(e)}")
                e.printStackTrace()
            } catch (e: Error) {
                L.e("EncryptManager:encrypt:err:$e\n${getStackTrace(e)}")
                e.printStackTrace()
            }
        }

        return null
    }

    /**
     * Trailing empty pieces from a final comma are dropped. An empty cipherText leaves no pieces,
     * so decryptSplit, and then this method, return null.
     */
    fun decrypt(cipherText: String): String? {
        if (keyStore == null) {
            L.e("decrypt(s): key store is null")
            return null
        }

        val securedSplit = cipherText.split(",").dropLastWhile { it.isEmpty() }.toTypedArray()
        val ret = decryptSplit(securedSplit)

        return appendString(ret)
    }

    /**
     * Null or empty text, missing keys or a failing chunk all end in null. Otherwise the result is
     * the comma-joined Base64 pieces, one per chunk of at most 32 bytes.
     */
    fun encrypt(initialText: String?): String? {
        if (keyStore == null) {
            L.e("encrypt(s): key store is null")
            return null
        }

        val secureds = encryptSplit(initialText)

        return arrayToStrWithComma(secureds)
    }
}
