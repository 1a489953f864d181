/*
 * Builds an OkHttpClient whose TLS socket factory and trust manager come from
 * PlatformServerTrustManager. That trust manager checks server chains against the platform's
 * default trust store and accepts any client chain. Host names go through the platform default
 * verifier. If the socket factory cannot be created, OkHttp keeps its default TLS setup, and any
 * other build failure is rethrown wrapped in RuntimeException. The getter builds a new client on
 * every read.
 */
package com.galmetia.smartwheel.webapi

import android.annotation.SuppressLint

import java.security.KeyStore
import java.security.SecureRandom

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import okhttp3.OkHttpClient

object UnsafeOkHttpClient {

    val unsafeOkHttpClient: OkHttpClient
        get() {
            try {
                val builder = OkHttpClient.Builder()
                builder.hostnameVerifier { hostname, session ->
                    HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
                }

                createSSLSocketFactory()?.let {
                    // OkHttp needs the trust manager that backs the socket factory, so an instance
                    // of the same class is passed alongside it.
                    builder.sslSocketFactory(it, PlatformServerTrustManager())
                }

                return builder.build()
            } catch (e: Exception) {
                throw RuntimeException(e)
            }
        }

    // Accepts every client certificate chain; server chains are checked against the platform trust store
    private class PlatformServerTrustManager : X509TrustManager {

        override fun checkClientTrusted(
            chain: Array<java.security.cert.X509Certificate>,
            authType: String
        ) {
        }

        override fun checkServerTrusted(
            chain: Array<java.security.cert.X509Certificate>,
            authType: String
        ) {
            // A failed check throws CertificateException, which aborts the handshake. A new
            // default trust manager is built for each check.
            defaultTrustManager().checkServerTrusted(chain, authType)
        }

        override fun getAcceptedIssuers(): Array<java.security.cert.X509Certificate> {
            return arrayOf()
        }
    }

    private fun defaultTrustManager(): X509TrustManager {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // Initialising with a null KeyStore loads the platform's default trust anchors.
        factory.init(null as KeyStore?)
        // first() throws if the factory offers no X509TrustManager.
        return factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    @SuppressLint("TrulyRandom")
    private fun createSSLSocketFactory(): SSLSocketFactory? {
        return try {
            val sslContext = SSLContext.getInstance("TLS")
            // Null key managers mean no client certificate is presented during the handshake.
            sslContext.init(null, arrayOf<TrustManager>(PlatformServerTrustManager()), SecureRandom())
            sslContext.socketFactory
        } catch (e: Exception) {
            // Returning null makes the getter skip sslSocketFactory and keep OkHttp's default.
            null
        }
    }
}
