/*
 * Turns content URIs into multipart parts, uploads them through RetrofitClient.fileUploadApi and
 * reports the outcome to a Kotlin callback. It also passes a result string back into a WebView
 * page as a JavaScript call. createImageUri only supplies a camera target under the cache
 * directory. The two upload methods both build parts with createPart and hand the call to enqueue,
 * which parses the reply and posts the callback to the main executor. handleFileUploadResult is
 * separate from the upload path and carries an already-built result string into the page.
 */
package com.pelrerio.platform.utils

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.WebView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.google.gson.JsonParser
import com.pelrerio.platform.network.RetrofitClient
import com.steadyseller.basic2.utils.Debug
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 웹 페이지가 요청한 이미지를 RetrofitClient.fileUploadApi로 업로드하고 결과 JSON을 페이지 콜백으로 전달.
 * 콜백은 항상 메인 스레드에서 (success, 서버 응답 JSON + "success") 로 호출된다.
 */
object ImageUploadUtils {

    // 카메라 촬영 저장 위치 (res/xml/file_paths.xml 의 cache-path "images/")
    fun createImageUri(context: Context): Uri {
        // mkdirs does nothing if the folder already exists; the JPEG itself is not created here,
        // only the URI a camera can write to.
        val dir = File(context.cacheDir, "images").apply { mkdirs() }
        val file = File(dir, "camera_${System.currentTimeMillis()}.jpg")
        // The authority has to match the provider declared for this package, and getUriForFile
        // throws IllegalArgumentException for paths outside its configured roots.
        return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    }

    fun uploadImageFromUri(context: Context, uri: Uri, callback: (Boolean, String?) -> Unit) {
        // A read failure calls back (false, null) at once on the calling thread, and no request is
        // sent.
        val part = try {
            createPart(context, uri, "file")
        } catch (e: Exception) {
            Debug.printLog("###", "이미지 읽기 실패: ${e.message}")
            callback(false, null)
            return
        }
        enqueue(context, RetrofitClient.fileUploadApi.uploadFile(part), callback)
    }

    fun uploadMultipleImagesFromUris(context: Context, uris: List<Uri>, callback: (Boolean, String?) -> Unit) {
        val parts = try {
            // map stops at the first unreadable URI, so one bad image cancels the whole batch. An
            // empty list still sends uploadFiles with no parts.
            uris.map { createPart(context, it, "files") }
        } catch (e: Exception) {
            Debug.printLog("###", "이미지 읽기 실패: ${e.message}")
            callback(false, null)
            return
        }
        enqueue(context, RetrofitClient.fileUploadApi.uploadFiles(parts), callback)
    }

    // MainScreen과 같이 JSONObject.quote로 감싼 JSON 문자열을 $callbackName(...) 으로 전달
    fun handleFileUploadResult(context: Context, result: String, callbackName: String?, webView: WebView?) {
        // Without a callback name or a WebView the result is only logged and is dropped.
        if (callbackName.isNullOrEmpty() || webView == null) {
            Debug.printLog("###", "업로드 결과 전달 불가: callback=$callbackName, webView=${webView != null}")
            return
        }
        // quote makes the result a JavaScript string literal, so {"a":1} arrives as "{\"a\":1}":
        // the page gets a string to parse, not an object.
        val json = JSONObject.quote(result)
        // evaluateJavascript has to run on the UI thread.
        ContextCompat.getMainExecutor(context).execute {
            webView.evaluateJavascript("$callbackName($json)", null)
        }
    }

    private fun createPart(context: Context, uri: Uri, name: String): MultipartBody.Part {
        val resolver = context.contentResolver
        // The whole image is read into memory. A null stream makes !! throw, and the callers'
        // catch reports that as a read failure.
        val bytes = resolver.openInputStream(uri)!!.use { it.readBytes() }
        // The name falls back from DISPLAY_NAME to the URI's last path segment, then to
        // "image.jpg"; a URI ending in /42 with no display name is sent as "42".
        val fileName = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: uri.lastPathSegment ?: "image.jpg"
        val type = resolver.getType(uri) ?: "image/jpeg"
        return MultipartBody.Part.createFormData(name, fileName, bytes.toRequestBody(type.toMediaTypeOrNull()))
    }

    private fun enqueue(context: Context, call: Call<ResponseBody>, callback: (Boolean, String?) -> Unit) {
        val main = ContextCompat.getMainExecutor(context)
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                var success = false
                val result = try {
                    // The error body is parsed too, so a server's JSON on a 4xx/5xx still reaches
                    // the caller. With no body at all, or a non-object body, result becomes null.
                    val json = JsonParser.parseString((response.body() ?: response.errorBody())!!.string()).asJsonObject
                    // Both conditions must hold: HTTP 200 with "code": 401 is false. A non-numeric
                    // code throws, which leaves success false and result null.
                    success = response.isSuccessful && json.get("code")?.asInt == 200
                    // This overwrites any "success" property the server sent.
                    json.apply { addProperty("success", success) }.toString()
                } catch (e: Exception) {
                    null
                }
                Debug.printLog("###", "이미지 업로드 응답: HTTP ${response.code()}, success=$success")
                main.execute { callback(success, result) }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Debug.printLog("###", "이미지 업로드 실패: ${t.message}")
                main.execute { callback(false, null) }
            }
        })
    }
}
