// Stand-in for the phone's Android Keystore (the "AndroidKeyStore" JCA provider), which the phone
// stand-in, Robolectric, lacks. Keys live in memory for the process; the RSA work is the JDK's.
// The JVM loads it as the phone has it, before the app starts: stubs/host/keystore.security names it
// and surefire passes that file as java.security.properties. It is loaded outside Robolectric's
// class loader, so it reads the app's KeyGenParameterSpec by reflection.
package com.galmetia.smartwheel.stubkeystore

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

class StubAndroidKeyStore : Provider("AndroidKeyStore", "1.0", "Stand-in for the Android Keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.RSA", Generator::class.java.name)
    }

    /** A certificate that only carries its key pair's public key. */
    class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        /**
         * Android Keystore returns a real X.509 certificate; this one's verify accepts anything,
         * and getEncoded gives only the public key's encoding.
         */
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey?) {}
        override fun verify(key: PublicKey?, sigProvider: String?) {}
        override fun toString() = "PublicKeyCertificate(${key.algorithm})"
        override fun getPublicKey(): PublicKey = key
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = pairs[alias]?.private
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineGetCertificate(alias: String): Certificate? = pairs[alias]?.let { PublicKeyCertificate(it.public) }
        /**
         * Android Keystore gives the entry's stored creation date; this stub gives the time of the
         * call.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (pairs.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            pairs[alias] = KeyPair(chain!![0].publicKey, key as PrivateKey)
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            pairs.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(pairs.keys.toList())
        override fun engineContainsAlias(alias: String) = pairs.containsKey(alias)
        override fun engineSize() = pairs.size
        override fun engineIsKeyEntry(alias: String) = pairs.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            pairs.entries.firstOrNull { it.value.public == cert.publicKey }?.key
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class Generator : KeyPairGeneratorSpi() {
        private var spec: AlgorithmParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params
        }

        override fun generateKeyPair(): KeyPair {
            val spec = spec ?: throw IllegalStateException("not initialized")
            // Only the size and the alias are read from the spec, so purposes and paddings go
            // unenforced, and the private key is a plain JDK key which, unlike a Keystore key,
            // gives its encoding.
            val keySize = spec.javaClass.getMethod("getKeySize").invoke(spec) as Int
            val alias = spec.javaClass.getMethod("getKeystoreAlias").invoke(spec) as String
            val generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign")
            generator.initialize(if (keySize > 0) keySize else 2048)
            return generator.generateKeyPair().also { pairs[alias] = it }
        }
    }

    companion object {
        private val pairs = ConcurrentHashMap<String, KeyPair>()
    }
}
