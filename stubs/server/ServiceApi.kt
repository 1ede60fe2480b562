// Stand-in for fa.stg.service.example (LocationForegroundService's OkHttp client): token reissue
// and the workout announcement, whose speech is a generated WAV tone served under /tts/.
package stubserver

import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.io.File
import kotlin.math.roundToInt
import kotlin.math.sin

internal object ServiceApi {
    const val HOST = "fa.stg.service.example"

    fun handle(ex: HttpExchange, path: String) = when {
        ex.requestMethod == "POST" && path == "/api/login/reissue/access/token" ->
            StubServers.reissue(ex, HOST)?.let { token ->
                ex.reply(200, envelope(200, "OK") { add("result", JsonObject().apply { addProperty("accessToken", token) }) })
            }
        ex.requestMethod == "POST" && path == "/api/ai/tts" -> tts(ex)
        ex.requestMethod == "GET" && path.startsWith("/tts/") -> ex.serveStored("tts", path.removePrefix("/tts/"), "audio/wav")
        else -> ex.reply(404, envelope(404, "not found: ${ex.requestMethod} $path"))
    }

    private fun tts(ex: HttpExchange) {
        if (!StubServers.authorized(ex, HOST)) return
        val body = ex.json()
        val type = body.get("ttsType")?.asString
        val text = announcement(type, body) ?: return ex.reply(400, envelope(400, "unknown ttsType: $type"))
        val wav = StubServers.store("tts", "$type.wav", tone(text.length * 60))
        File(wav.path.removeSuffix(".wav") + ".txt").writeText(text)
        ex.reply(200, envelope(200, "OK") {
            addProperty("shouldPlayTts", true)
            add("result", JsonObject().apply {
                addProperty("ttsUrl", "https://$HOST/tts/${wav.name}")
                addProperty("ttsType", type)
                addProperty("text", text)
            })
        })
    }

    private fun announcement(type: String?, m: JsonObject): String? {
        fun num(key: String) = m.get(key)?.takeIf { it.isJsonPrimitive }?.asDouble ?: 0.0
        val km = "%.2f킬로미터".format(num("totalDistance") / 1000)
        val seconds = num("totalDuration").toInt()
        val time = "${seconds / 60}분 ${seconds % 60}초"
        val pace = (num("averagePace") * 60).roundToInt().let { "${it / 60}분 ${it % 60}초" }
        return when (type) {
            "START_DEFAULT" -> "운동을 시작합니다."
            "DISTANCE" -> "${(num("totalDistance") / 1000).toInt()}킬로미터 지점입니다. 운동 시간 $time, 평균 페이스 $pace."
            "PAUSE" -> "운동을 일시정지합니다. 현재 거리 $km, 운동 시간 $time."
            "RESTART" -> "운동을 다시 시작합니다."
            "END" -> "운동을 종료합니다. 총 거리 $km, 운동 시간 $time, 평균 페이스 $pace."
            else -> null
        }
    }

    /** 16-bit mono PCM WAV: a 440 Hz tone of [millis] ms at 8 kHz. */
    private fun tone(millis: Int): ByteArray {
        val samples = 8000 * millis / 1000
        return ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + samples * 2); put("WAVEfmt ".toByteArray())
            putInt(16); putShort(1); putShort(1); putInt(8000); putInt(16000); putShort(2); putShort(16)
            put("data".toByteArray()); putInt(samples * 2)
            for (i in 0 until samples) putShort((sin(2 * Math.PI * 440 * i / 8000) * 8000).toInt().toShort())
        }.array()
    }
}
