/*
 * Builds three lazily created Retrofit clients that all use Gson conversion but differ in host and
 * headers. global targets Config.globalLoginService through UnsafeOkHttpClient's client. auth and
 * service both target Config.serviceHost with 30-second read and write timeouts. auth's
 * interceptor sends the stored refresh token in the Authorization header, and service's
 * interceptor sends the current valid token there. When no token is available, each interceptor
 * sends the request without that header.
 */
package com.galmetia.smartwheel.webapi

import com.galmetia.smartwheel.helper.Utils
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.webapi.api.SwxAuthService
import com.galmetia.smartwheel.webapi.api.SwxGlobalService
import com.galmetia.smartwheel.webapi.api.SwxWebService

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {

    const val TAG = "RetrofitClient"

    // Attaches the refresh token to requests of the auth service
    class RefreshTokenInterceptor : Interceptor {

        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            // newBuilder copies the incoming request, so the header is added to a new request and
            // the original stays unchanged.
            val builder = chain.request().newBuilder()

            val tokenData = Config.tokenData
            if (tokenData != null) {
                // header() replaces any existing Authorization value rather than appending a
                // second one.
                builder.header(AUTHORIZATION_KEY, tokenData.refreshAuth)
            }

            return chain.proceed(builder.build())
        }
    }

    // Attaches the current access token to requests of the web service
    class SwxHeaderInterceptor : Interceptor {

        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            val builder = chain.request().newBuilder()

            // The token is looked up on every request, so each call carries whatever getValidToken
            // returns at that moment.
            val itemVinToken = Utils.getValidToken()

            if (itemVinToken != null) {
                builder.header(AUTHORIZATION_KEY, itemVinToken.auth)
            }

            return chain.proceed(builder.build())
        }
    }

    fun createRequestBody(s: String): RequestBody {
        // The string becomes a body with the multipart form-data media type, encoded as UTF-8
        // because the media type names no charset.
        return RequestBody.create(MultipartBody.FORM, s)
    }

    /**
     * lazy reads Config only on first access, so a later change to the host does not reach a
     * client that is already built.
     */
    private val globalRetrofit: Retrofit by lazy {
        L.w(TAG, "globalRetrofit created > ${Config.globalLoginService}")

        val unsafeOkHttpClient = UnsafeOkHttpClient.unsafeOkHttpClient

        Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(Config.globalLoginService)
            .client(unsafeOkHttpClient)
            .build()
    }

    private val authRetrofit: Retrofit by lazy {
        L.w(TAG, "authRetrofit created > ${Config.serviceHost}")

        val okHttpClient = OkHttpClient.Builder().apply {
            readTimeout(30L, TimeUnit.SECONDS)
            writeTimeout(30L, TimeUnit.SECONDS)
            addInterceptor(RefreshTokenInterceptor())
        }.build()

        Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(Config.serviceHost)
            .client(okHttpClient)
            .build()
    }

    private val swxRetrofit: Retrofit by lazy {
        L.w(TAG, "swxRetrofit created > ${Config.serviceHost}")

        val okHttpClient = OkHttpClient.Builder().apply {
            readTimeout(30L, TimeUnit.SECONDS)
            writeTimeout(30L, TimeUnit.SECONDS)
            addInterceptor(SwxHeaderInterceptor())
        }.build()

        Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(Config.serviceHost)
            .client(okHttpClient)
            .build()
    }

    /**
     * Each service interface is created from its Retrofit instance on first use and then reused.
     */
    val global: SwxGlobalService by lazy {
        globalRetrofit.create(SwxGlobalService::class.java)
    }

    val auth: SwxAuthService by lazy {
        authRetrofit.create(SwxAuthService::class.java)
    }

    val service: SwxWebService by lazy {
        swxRetrofit.create(SwxWebService::class.java)
    }
    /**
     * The property already compiles to a getService getter, so this function needs a different JVM
     * name to avoid a signature clash.
     */
    @JvmName("getServiceAlias") fun getService() = service

    const val AUTHORIZATION_KEY = "Authorization"
}
