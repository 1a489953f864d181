/*
 * Declares one Retrofit GET for the user's service list, sending the package name and the username
 * as query parameters; username defaults to empty.
 */
package com.galmetia.smartwheel.webapi.api

import com.galmetia.smartwheel.webapi.model.GlobalServiceResponse

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface SwxGlobalService {
    // Global
    @GET("api/v1/user/services")
    suspend fun getGlobalService( @Query("app_package_name") app_package_name: String, @Query("username") username: String = ""): Response<GlobalServiceResponse>
}
