package com.galmetia.smartwheel.webapi

import android.annotation.SuppressLint

import java.security.SecureRandom

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

import okhttp3.OkHttpClient

object UnsafeOkHttpClient {

    val unsafeOkHttpClient: OkHttpClient
        get() {
            try {
                val builder = OkHttpClient.Builder()
                builder.hostnameVerifier { hostname, session -> true }

                createSSLSocketFactory()?.let {
                    builder.sslSocketFactory(it, TrustAllManager())
                }

                return builder.build()
            } catch (e: Exception) {
                throw RuntimeException(e)
            }
        }

    // Accepts every certificate chain without any check
    private class TrustAllManager : X509TrustManager {

        override fun checkClientTrusted(
            chain: Array<java.security.cert.X509Certificate>,
            authType: String
        ) {
        }

        override fun checkServerTrusted(
            chain: Array<java.security.cert.X509Certificate>,
            authType: String
        ) {
        }

        override fun getAcceptedIssuers(): Array<java.security.cert.X509Certificate> {
            return arrayOf()
        }
    }

    @SuppressLint("TrulyRandom")
    private fun createSSLSocketFactory(): SSLSocketFactory? {
        return try {
            val sslContext = SSLContext.getInstance("TLS")
            sslContext.init(null, arrayOf<TrustManager>(TrustAllManager()), SecureRandom())
            sslContext.socketFactory
        } catch (e: Exception) {
            null
        }
    }
}
