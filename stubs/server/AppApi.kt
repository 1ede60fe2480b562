// Stand-in for fa.stg.example (RetrofitClient): the version check of UpdateApi and the image
// uploads of FileUploadApi, whose files it keeps and serves back under /files/.
package stubserver

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange

internal object AppApi {
    const val HOST = "fa.stg.example"

    fun handle(ex: HttpExchange, path: String) = when {
        ex.requestMethod == "GET" && path == "/api/common/version/" -> version(ex)
        ex.requestMethod == "POST" && path == "/api/common/file/upload" -> upload(ex, "file")
        ex.requestMethod == "POST" && path == "/api/common/file/upload/multi" -> upload(ex, "files")
        ex.requestMethod == "GET" && path.startsWith("/files/") ->
            ex.serveStored("files", path.removePrefix("/files/"), "application/octet-stream")
        else -> ex.reply(404, envelope(404, "not found: ${ex.requestMethod} $path"))
    }

    /** Up to date, optional update (below latest) or mandatory update (below minimum), by the held versions. */
    private fun version(ex: HttpExchange) {
        val app = ex.query()["appVersion"]
        val platform = ex.query()["platformDiv"]
        val latest = StubServers.versions().getProperty("$platform.latest")
        val minimum = StubServers.versions().getProperty("$platform.minimum")
        if (app.isNullOrEmpty() || latest == null || minimum == null) {
            return ex.reply(400, envelope(400, "unknown appVersion/platformDiv: $app/$platform"))
        }
        val force = less(app, minimum)
        val message = when {
            force -> "필수 업데이트: $minimum 이상이 필요합니다"
            less(app, latest) -> "새 버전 $latest 이 있습니다"
            else -> "최신 버전입니다"
        }
        ex.reply(200, envelope(200, message) {
            add("result", JsonObject().apply { addProperty("latestVersion", latest); addProperty("forceUpdate", force) })
        })
    }

    private fun less(a: String, b: String): Boolean {
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (c != 0) return c < 0
        }
        return false
    }

    /** Keeps each part named [field]; one part answers an object, "files" answers an array. */
    private fun upload(ex: HttpExchange, field: String) {
        val parts = multipart(ex).filter { it.name == field && it.fileName != null }
        if (parts.isEmpty() || (field == "file" && parts.size != 1)) {
            return ex.reply(400, envelope(400, "expected multipart part '$field'"))
        }
        val saved = parts.map { part ->
            val file = StubServers.store("files", part.fileName!!, part.bytes)
            JsonObject().apply {
                addProperty("fileName", part.fileName)
                addProperty("fileUrl", "https://$HOST/files/${file.name}")
                addProperty("fileSize", part.bytes.size)
                addProperty("contentType", part.type)
            }
        }
        ex.reply(200, envelope(200, "OK") {
            add("result", if (field == "file") saved[0] else JsonArray().apply { saved.forEach(::add) })
        })
    }

    private class Part(val name: String?, val fileName: String?, val type: String?, val bytes: ByteArray)

    private fun multipart(ex: HttpExchange): List<Part> {
        val boundary = ex.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
        if (boundary.isNullOrEmpty()) return emptyList()
        // ISO-8859-1 maps every byte to one char, so the file bytes survive the split unchanged.
        return String(ex.requestBody.readBytes(), Charsets.ISO_8859_1).split("--$boundary").mapNotNull { raw ->
            val end = raw.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return@mapNotNull null
            val headers = raw.substring(0, end)
            fun header(n: String) = headers.lines().firstOrNull { it.startsWith(n, true) }?.substringAfter(':')?.trim()
            val disposition = header("Content-Disposition") ?: return@mapNotNull null
            Part(
                Regex("""(?:^|;)\s*name="([^"]*)"""").find(disposition)?.groupValues?.get(1),
                Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1),
                header("Content-Type"),
                raw.substring(end + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            )
        }
    }
}
