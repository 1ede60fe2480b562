/*
 * Retrofit endpoint that GETs the version check, sending app version and platform as query
 * parameters.
 */
package com.pelrerio.platform.network

import com.pelrerio.platform.model.UpdateCheckResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface UpdateApi {
    /**
     * Retrofit returns an unexecuted Call; callers must execute or enqueue it.
     */
    @GET("/api/common/version/")
    fun checkVersion(
        @Query("appVersion") appVersion: String,
        @Query("platformDiv") platformDiv: String
    ): Call<UpdateCheckResponse>
}
