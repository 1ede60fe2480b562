// Stand-in for api.stage.example (HealthKitBackgroundSyncWorker's OkHttp client): token reissue,
// the sync anchor, presigned upload URLs on itself and the PUT of the zipped workouts.
package stubserver

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayInputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipInputStream

internal object HealthApi {
    const val HOST = "api.stage.example"
    private val pending = ConcurrentHashMap.newKeySet<String>()

    fun handle(ex: HttpExchange, path: String) = when {
        ex.requestMethod == "POST" && path == "/api/login/reissue/access/token" ->
            StubServers.reissue(ex, HOST)?.let { ex.reply(200, envelope(200, "OK") { addProperty("accessToken", it) }) }
        ex.requestMethod == "GET" && path == "/api/exercise/anchor" -> if (StubServers.authorized(ex, HOST)) {
            val anchor = StubServers.stored("health").asReversed().firstNotNullOfOrNull { anchorOf(it.readBytes()) }
            ex.reply(200, envelope(200, if (anchor == null) "no anchor" else "OK") { anchor?.let { addProperty("anchor", it) } })
        } else Unit
        ex.requestMethod == "GET" && path.startsWith("/api/common/file/upload/url/") -> if (StubServers.authorized(ex, HOST)) {
            val url = "https://$HOST/upload/${path.substringAfterLast('/')}/${UUID.randomUUID().also { pending += it.toString() }}"
            ex.reply(200, envelope(200, "OK") { add("data", JsonObject().apply { addProperty("preSignedUrl", url) }) })
        } else Unit
        ex.requestMethod == "PUT" && path.startsWith("/upload/") -> put(ex, path.split('/'))
        else -> ex.reply(404, envelope(404, "not found: ${ex.requestMethod} $path"))
    }

    /** PUT /upload/<type>/<id>: once per presigned id; the zip must hold health_data.json. */
    private fun put(ex: HttpExchange, segments: List<String>) {
        if (segments.size != 4 || !pending.remove(segments[3])) return ex.reply(403, envelope(403, "unknown upload url"))
        val zip = ex.requestBody.readBytes()
        if (json(zip) == null) return ex.reply(400, envelope(400, "zip without health_data.json"))
        StubServers.store("health", "${segments[2]}.zip", zip)
        ex.reply(200, envelope(200, "OK"))
    }

    private fun json(zip: ByteArray): JsonObject? = runCatching {
        ZipInputStream(ByteArrayInputStream(zip)).use { z ->
            generateSequence { z.nextEntry }.firstOrNull { it.name == "health_data.json" }
                ?.let { JsonParser.parseString(String(z.readBytes())).asJsonObject }
        }
    }.getOrNull()

    /** The anchor of the workout that ended last; "data" may come as an array or as its JSON text. */
    private fun anchorOf(zip: ByteArray): String? {
        val data = json(zip)?.get("data") ?: return null
        val workouts = (if (data.isJsonPrimitive) JsonParser.parseString(data.asString) else data).asJsonArray
        return workouts.map { it.asJsonObject }.maxByOrNull { it.get("endDate")?.asString ?: "" }?.get("anchor")?.asString
    }
}
