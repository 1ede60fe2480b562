/*
 * Returns an unexecuted version-check call with fixed arguments. RetrofitClient.init must run
 * before this object is first accessed.
 */
package com.pelrerio.platform.repository

import com.pelrerio.platform.model.UpdateCheckResponse
import com.pelrerio.platform.network.RetrofitClient
import retrofit2.Call

object UpdateRepository {
    private val api = RetrofitClient.updateApi

    fun checkVersion(): Call<UpdateCheckResponse> {
        return api.checkVersion("1.1.58","AND")
    }
}
