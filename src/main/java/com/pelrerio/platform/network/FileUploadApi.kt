package com.pelrerio.platform.network

import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/**
 * 이미지 업로드 API. 응답 본문(code / message / result JSON)은 그대로 웹에 전달된다.
 */
interface FileUploadApi {
    @Multipart
    @POST("/api/common/file/upload")
    fun uploadFile(@Part file: MultipartBody.Part): Call<ResponseBody>

    @Multipart
    @POST("/api/common/file/upload/multi")
    fun uploadFiles(@Part files: List<MultipartBody.Part>): Call<ResponseBody>
}
