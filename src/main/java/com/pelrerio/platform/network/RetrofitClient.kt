/*
 * Builds one OkHttp client with a Chucker inspection interceptor and one Retrofit instance on top
 * of it, then exposes the client and two API proxies through read-only properties. init must run
 * before any property is read, because the lateinit fields throw until they are assigned. The
 * appContext check inside the lock means repeated or concurrent calls do nothing after the first,
 * even when they pass a different context.
 */
package com.pelrerio.platform.network

import android.content.Context
import com.chuckerteam.chucker.api.ChuckerCollector
import com.chuckerteam.chucker.api.ChuckerInterceptor
import com.chuckerteam.chucker.api.RetentionManager
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    lateinit var okHttpClient: OkHttpClient
        private set
    lateinit var fileUploadApi: FileUploadApi
        private set
    lateinit var updateApi: UpdateApi
        private set
    
    private lateinit var appContext: Context

    fun init(context: Context) {
        synchronized(this) {
            if (!::appContext.isInitialized) {
                // Keeps the application context, not the caller's, so an Activity passed in is not
                // held by this singleton.
                appContext = context.applicationContext

                // Chucker 설정 (OkHttp 인터셉터 방식)
                val chuckerCollector = ChuckerCollector(
                    context = appContext,
                    showNotification = true,
                    retentionPeriod = RetentionManager.Period.ONE_HOUR
                )

                // Captured bodies are cut at 250000 bytes, and response bodies are read even when
                // the app does not consume them.
                val chuckerInterceptor = ChuckerInterceptor.Builder(appContext)
                    .collector(chuckerCollector)
                    .maxContentLength(250000L)
                    .alwaysReadResponseBody(true)
                    .createShortcut(true)
                    .build()

                okHttpClient = OkHttpClient.Builder()
                    .addInterceptor(chuckerInterceptor)
                    .build()

                val retrofit = Retrofit.Builder()
                    .baseUrl("https://fa.stg.example")
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()

                // Both APIs share this Retrofit instance, so they use the same base URL, Gson
                // conversion and intercepted client.
                fileUploadApi = retrofit.create(FileUploadApi::class.java)
                updateApi = retrofit.create(UpdateApi::class.java)
            }
        }
    }
}
