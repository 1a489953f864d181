/*
 * Declares the main Retrofit API for the EULA, profile, settings, wheel activation, riding
 * uploads, FOTA and problem reports. Suspend methods return Response, so a non-2xx status comes
 * back for the caller to check with isSuccessful instead of being thrown. Methods that return
 * retrofit2.Call leave the caller to run them with execute or enqueue. The Retrofit instance's
 * converter turns the model objects into JSON, but the riding log and the multipart report build
 * their bodies themselves.
 */
package com.galmetia.smartwheel.webapi.api

import com.galmetia.smartwheel.model.EeyoCriticalError
import com.galmetia.smartwheel.model.FotaCheckUpdateInData
import com.galmetia.smartwheel.model.RidingDistance
import com.galmetia.smartwheel.model.UserProfile
import com.galmetia.smartwheel.model.UserSettings
import com.galmetia.smartwheel.model.Wheel
import com.galmetia.smartwheel.model.WheelData
import com.galmetia.smartwheel.webapi.model.ExchangeKeyInData
import com.galmetia.smartwheel.webapi.model.FotaDownloadInData
import com.galmetia.smartwheel.webapi.model.HttpResponse

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Query

interface SwxWebService {
    // Global.
    @GET("api/user/eula")
    suspend fun getEula(@Query("language") language: String): Response<HttpResponse.Eula>

    // User.
    @GET("api/user/profile")
    suspend fun getUserProfile(): Response<UserProfile>

    /**
     * This uses the same endpoint as updateRidingDistance. The two differ only in the body type,
     * so each one sends only the fields of its own model.
     */
    @PUT("api/user/profile")
    suspend fun updateUserProfile(@Body payload: UserProfile): Response<HttpResponse.UserUpdate>

    @PUT("api/user/profile")
    suspend fun updateRidingDistance(@Body payload: RidingDistance): Response<HttpResponse.UserUpdate>

    @GET("api/user/settings")
    suspend fun getUserSettings(): Response<UserSettings>

    @PUT("api/user/settings")
    suspend fun updateUserSettings(@Body payload: UserSettings): Response<HttpResponse.UserUpdate>

    @POST("api/user/exchangeResetKey")
    fun exchangeResetKey(@Body payload: ExchangeKeyInData): retrofit2.Call<HttpResponse.ExchangeKeyOutData>

    @POST("api/user/exchangeTempKey")
    fun exchangeTempKey(@Body payload: ExchangeKeyInData): retrofit2.Call<HttpResponse.ExchangeKeyOutData>

    /**
     * Critical errors return the same response type as the multipart reportsUpload,
     * HttpResponse.UserReport.
     */
    @POST("api/user/errorcode")
    suspend fun uploadCriticalError(@Body payload: EeyoCriticalError): Response<HttpResponse.UserReport>

    @GET("api/user/modelCurve")
    fun modelCurve(): retrofit2.Call<HttpResponse.ModelCurveOutData>

    // Wheels.
    @GET("api/data/wheels")
    suspend fun getUserWheels(): Response<Array<WheelData>>

    /**
     * Activation and deactivation post the same Wheel body; only the path and the response type
     * differ.
     */
    @POST("api/user/activateWheel")
    suspend fun activateWheel(@Body payload: Wheel): Response<HttpResponse.ActivateWheel>

    @POST("api/user/deactivateWheel")
    suspend fun deActivateWheel(@Body payload: Wheel): Response<HttpResponse.DeactivateWheel>

    @GET("api/data/wheel/guid")
    fun getWheelGuid(@Query("bleName") bleName: String): retrofit2.Call<HttpResponse.WheelGuidOutData>

    /**
     * This one is suspend, unlike getWheelGuid above, so it must be called from a coroutine, and
     * an error status arrives inside the Response.
     */
    @GET("api/data/wheel/bleNamePairable")
    suspend fun getWheelNamePairable(@Query("wheelGUID") wheelGUID: String): Response<HttpResponse.WheelNamePairable>

    /**
     * The log is sent as its already-built JSON text rather than a model object, in a RequestBody
     * so that Gson does not encode it again as one string.
     */
    @POST("api/data/ridingLog")
    fun sendRidingLog(@Body payload: RequestBody): retrofit2.Call<HttpResponse.RidingUpload>

    @POST("api/data/ridingStatus")
    fun uploadRidingStatus(@Body payload: List<@JvmSuppressWildcards Any>): retrofit2.Call<HttpResponse.RidingUpload>

    // FOTA.
    @POST("api/fota/checkUpdate")
    suspend fun checkFotaUpdate(@Body payload: FotaCheckUpdateInData): Response<HttpResponse.FotaCheckUpdateOutData>

    @POST("api/fota/downloadPackage")
    fun downloadFotaPackage(@Body payload: FotaDownloadInData): retrofit2.Call<HttpResponse.FotaDownloadOutData>

    //Report
    @Multipart
    @POST("api/user/reports")
    suspend fun reportsUpload (
        @Part("category")
        category: RequestBody,
        @Part("wheelGUID")
        wheelGUID: RequestBody,
        @Part("description")
        description: RequestBody,
        @Part
        logs: List<MultipartBody.Part>? = null,
        @Part
        photos: List<MultipartBody.Part>? = null
    ): Response<HttpResponse.UserReport>
}
