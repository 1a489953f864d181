/*
 * Declares the Retrofit login and token-refresh calls: login suspends inside a coroutine, while
 * refreshToken returns a Call that the caller runs itself with execute or enqueue.
 */
package com.galmetia.smartwheel.webapi.api

import com.galmetia.smartwheel.webapi.model.AuthPayload
import com.galmetia.smartwheel.webapi.model.TokenData

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface SwxAuthService {
    @POST("api/user/login")
    suspend fun loginOAuth(@Body payload: AuthPayload.OAuthInData): Response<TokenData>

    @POST("api/user/refreshToken")
    fun refreshToken(@Body payload: AuthPayload.RefreshTokenInData): retrofit2.Call<TokenData>
}
