// Stand-in for the app's servers (fa.stg.example, fa.stg.service.example, api.stage.example): one
// HTTPS server on 127.0.0.1:443 that picks the host by the Host header. Uploads and held versions
// live under target/stub-server/ so that any (Robolectric sandbox) class loader sees them.
package stubserver

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.Properties
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StubServers {
    private const val STARTED = "stub.server.started"
    private val keystore = File(System.getProperty("stub.keystore", "target/stub-server/keystore.p12")).absoluteFile
    val dir: File = keystore.parentFile
    private val versionsFile = File(dir, "versions.properties")
    private val seq = AtomicInteger()
    private val tokens = ConcurrentHashMap<String, String>() // access token -> host that issued it

    /** Starts the server once per JVM; later calls, from any test class or class loader, do nothing. */
    fun start() {
        synchronized(System.getProperties()) {
            if (System.getProperty(STARTED) != null) return
            listOf("files", "tts", "health").forEach { File(dir, it).deleteRecursively() }
            versionsFile.delete()
            holdVersion("AND", "1.1.58", "1.0.0")
            holdVersion("IOS", "1.1.58", "1.0.0")
            val pass = "changeit".toCharArray()
            val ks = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, pass) } }
            val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(ks, pass) }
            val ssl = SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, null, null) }
            HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
                httpsConfigurator = HttpsConfigurator(ssl)
                createContext("/") { handle(it) }
                executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
                start()
            }
            System.setProperty(STARTED, "127.0.0.1:443")
        }
    }

    /** Sets the latest and minimum app versions the version endpoint holds for a platform. */
    fun holdVersion(platform: String, latest: String, minimum: String) = synchronized(System.getProperties()) {
        val p = versions()
        p["$platform.latest"] = latest
        p["$platform.minimum"] = minimum
        dir.mkdirs()
        versionsFile.outputStream().use { p.store(it, null) }
    }

    /** Files the server keeps, oldest first: "files" (image uploads), "tts" (.wav + .txt), "health" (zips). */
    fun stored(kind: String): List<File> = File(dir, kind).listFiles()?.sortedBy { it.name } ?: emptyList()

    internal fun versions() = Properties().apply { if (versionsFile.exists()) versionsFile.inputStream().use { load(it) } }

    internal fun store(kind: String, name: String, bytes: ByteArray): File =
        File(File(dir, kind).apply { mkdirs() }, "%03d-%s".format(seq.incrementAndGet(), name.replace(Regex("[^A-Za-z0-9._-]"), "_")))
            .apply { writeBytes(bytes) }

    /** POST /api/login/reissue/access/token: a new token for a non-empty refreshToken, else 400 and null. */
    internal fun reissue(ex: HttpExchange, host: String): String? {
        val refresh = ex.json().get("refreshToken")?.takeIf { it.isJsonPrimitive }?.asString
        if (refresh.isNullOrEmpty()) return null.also { ex.reply(400, envelope(400, "refreshToken required")) }
        return "${host.substringBefore('.')}-${UUID.randomUUID()}".also { tokens[it] = host }
    }

    internal fun authorized(ex: HttpExchange, host: String): Boolean =
        (tokens[ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")] == host)
            .also { if (!it) ex.reply(401, envelope(401, "invalid access token")) }

    private fun handle(ex: HttpExchange) = ex.use {
        try {
            when (val host = ex.requestHeaders.getFirst("Host")?.substringBefore(':')) {
                AppApi.HOST -> AppApi.handle(ex, ex.requestURI.path)
                ServiceApi.HOST -> ServiceApi.handle(ex, ex.requestURI.path)
                HealthApi.HOST -> HealthApi.handle(ex, ex.requestURI.path)
                else -> ex.reply(404, envelope(404, "unknown host $host"))
            }
        } catch (e: Exception) {
            ex.reply(500, envelope(500, e.toString()))
        }
    }
}

internal fun envelope(code: Int, message: String, more: JsonObject.() -> Unit = {}) =
    JsonObject().apply { addProperty("code", code); addProperty("message", message); more() }

internal fun HttpExchange.json(): JsonObject =
    runCatching { JsonParser.parseString(String(requestBody.readBytes())).asJsonObject }.getOrDefault(JsonObject())

internal fun HttpExchange.query(): Map<String, String> = (requestURI.rawQuery ?: "").split('&').filter { '=' in it }
    .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

internal fun HttpExchange.reply(status: Int, body: JsonElement) = send(status, "application/json; charset=utf-8", body.toString().toByteArray())

internal fun HttpExchange.send(status: Int, type: String, bytes: ByteArray) {
    responseHeaders.set("Content-Type", type)
    sendResponseHeaders(status, bytes.size.toLong())
    responseBody.write(bytes)
}

/** GET /<kind>/<name>: a file this server keeps. */
internal fun HttpExchange.serveStored(kind: String, name: String, type: String) {
    val file = File(File(StubServers.dir, kind), name)
    if (name.contains('/') || !file.isFile) reply(404, envelope(404, "no such file")) else send(200, type, file.readBytes())
}
