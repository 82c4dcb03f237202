// Stand-in de los dos backends del kiosko para pruebas y arranque en este equipo: Kole (/api/v1) y
// el servidor propio (/kiosko/v1), en un solo servidor HTTP en 127.0.0.1. Toma aulas, alumnos,
// personal y usuarios de stub-data.json, calcula cada respuesta y escribe lo que recibe.
package info.belbero.kiosk.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import kotlin.math.sin

/**
 * Serves both kiosk APIs from one loopback HTTP server, answering from the rooms, students, staff
 * and users in the data file plus in-memory state for the day. The port starts at 0, so start()
 * lets the system pick a free one and records it for url. handle() is synchronized and sends
 * requests by path prefix to media, Kole or the own API; most routes require a bearer token from
 * login or refresh that has not expired, and each refresh token works once. Marks are grouped by
 * person and local date to give ENTRADA, TARDANZA, SALIDA or ESPERA. Answers are cached by
 * Idempotency-Key, and each spoken text becomes a numbered WAV clip. The received, spoken and
 * diagnostics lists record traffic, and reset() clears them along with the marks.
 */
class BackendStub(private val data: JSONObject = JSONObject(BackendStub::class.java.getResource("/stub-data.json")!!.readText())) {
    private class Person(val id: String, val type: String, val card: String, val first: String, val last: String,
                         val full: String, val room: String, val document: String) {
        val photo get() = "/media/foto/${id.replace(':', '-')}.png"
    }

    private val school = data.getJSONObject("colegio")
    private val rules = data.getJSONObject("reglas")
    private var server: HttpServer? = null
    var port = 0
        private set
    val url get() = "http://127.0.0.1:$port"

    var lateAfter: LocalTime = LocalTime.parse(rules.getString("tardanzaDesde"))
    var minWaitSeconds = rules.getLong("esperaMinimaSegundos")
    var tokenSeconds = rules.getLong("tokenSegundos")
    var versionCode = school.getInt("versionCode")
    var demo = school.getBoolean("demo")
    /** Envoltura de las aulas de Kole: "data", "aulas" o "array". */
    var rosterShape = "data"
    /** Kole responde a la marca solo con su código. */
    var bareMarks = false
    val diagnostics = CopyOnWriteArrayList<JSONObject>()
    val spoken = CopyOnWriteArrayList<String>()
    val received = CopyOnWriteArrayList<String>()

    private val tokens = HashMap<String, Instant>()
    private val refreshTokens = HashSet<String>()
    private val marks = HashMap<String, MutableList<Instant>>()
    private val answered = HashMap<String, Any>()

    private val people: List<Person> = buildList {
        objects(data.getJSONArray("aulas")).forEach { room ->
            val roomName = listOf("nombre", "grado", "seccion").map(room::optString).filter(String::isNotBlank).joinToString(" · ")
            objects(room.getJSONArray("alumnos")).forEach { a ->
                val last = "${a.getString("apellidoPaterno")} ${a.getString("apellidoMaterno")}"
                add(Person("alumno:${a.getInt("id")}", "alumno", a.optString("tarjeta").takeIf { !a.isNull("tarjeta") }.orEmpty(),
                    a.getString("nombre"), a.getString("apellidoPaterno"), "${a.getString("nombre")} $last", roomName, a.getString("dni")))
            }
        }
        objects(data.getJSONArray("personal")).forEach { p ->
            val name = p.getString("nombre")
            add(Person("personal:${p.getInt("id")}", "personal", p.optString("tarjeta"), name.substringBefore(' '),
                name.substringAfter(' ').substringBefore(' '), name, "Personal", p.getString("documento")))
        }
    }

    fun start(): BackendStub {
        if (server != null) return this
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        port = s.address.port
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Vuelve al día vacío y a las reglas del archivo de datos. */
    @Synchronized
    fun reset() {
        marks.clear(); answered.clear(); diagnostics.clear(); spoken.clear(); received.clear()
        lateAfter = LocalTime.parse(rules.getString("tardanzaDesde"))
        minWaitSeconds = rules.getLong("esperaMinimaSegundos")
        tokenSeconds = rules.getLong("tokenSegundos")
        versionCode = school.getInt("versionCode")
        demo = school.getBoolean("demo")
        rosterShape = "data"
        bareMarks = false
    }

    @Synchronized
    private fun handle(x: HttpExchange) {
        val path = x.requestURI.path
        val body = x.requestBody.readBytes().toString(Charsets.UTF_8)
        println("[stub] ${x.requestMethod} ${x.requestURI} ${body.take(200)}")
        received += "${x.requestMethod} $path"
        try {
            val json = if (body.startsWith("{")) JSONObject(body) else JSONObject()
            when {
                path.startsWith("/media/") -> media(x, path)
                path.startsWith("/api/v1/") -> kole(x, "${x.requestMethod} ${path.removePrefix("/api/v1")}", json)
                path.startsWith("/kiosko/v1/") -> standard(x, "${x.requestMethod} ${path.removePrefix("/kiosko/v1")}", json)
                else -> send(x, 404, "No existe $path")
            }
        } catch (e: Exception) {
            send(x, 500, e.toString())
        }
    }

    private fun kole(x: HttpExchange, route: String, json: JSONObject) {
        when (route) {
            "POST /auth/app/usuario/login" -> {
                val user = user(json.optString("usuario"), json.optString("password"))
                    ?: return send(x, 401, "Usuario o contraseña incorrectos")
                val (access, refresh) = issue()
                return send(x, 200, JSONObject().put("token", access).put("refreshToken", refresh)
                    .put("user", JSONObject().put("nombre", user.getString("nombre")).put("apellidoPaterno", user.getString("apellidoPaterno"))))
            }
            "POST /auth/refresh" -> return renew(x, json)
        }
        if (!authorized(x)) return send(x, 401, "Sesión expirada")
        when (route) {
            "GET /aula/withAlumnos" -> {
                val rooms = JSONArray(objects(data.getJSONArray("aulas")).map { room ->
                    JSONObject().put("nombre", room.getString("nombre"))
                        .put("grado", JSONObject().put("nombre", room.getString("grado")))
                        .put("seccion", JSONObject().put("nombre", room.getString("seccion")))
                        .put("matriculas", JSONArray(objects(room.getJSONArray("alumnos")).map { a ->
                            val card = if (a.isNull("tarjeta")) JSONObject.NULL else JSONObject().put("codigo", a.getString("tarjeta"))
                            JSONObject().put("alumno", JSONObject().put("id", a.getInt("id")).put("dni", a.getString("dni")).put("tarjeta", card)
                                .put("user", JSONObject().put("nombre", a.getString("nombre")).put("apellidoPaterno", a.getString("apellidoPaterno"))
                                    .put("apellidoMaterno", a.getString("apellidoMaterno"))
                                    .put("photo", JSONObject().put("path", "/media/foto/alumno-${a.getInt("id")}.png"))))
                        }))
                })
                send(x, 200, when (rosterShape) { "array" -> rooms; else -> JSONObject().put(rosterShape, rooms) })
            }
            "GET /kiosko/personal" -> send(x, 200, JSONArray(people.filter { it.type == "personal" }.map {
                JSONObject().put("id", it.id.substringAfter(':').toInt()).put("nombre", it.full).put("tarjeta", it.card)
                    .put("documento", it.document).put("foto", it.photo)
            }))
            "POST /asistencia/marcar" -> {
                val answer = answered.getOrPut("kole|${x.requestHeaders.getFirst("Idempotency-Key")}") {
                    val (person, result, message) = mark(json.optString("codigo"), json.optString("momento"))
                    val code = when (result) { "NO_REGISTRADA" -> "2"; "ESPERA" -> "3"; else -> "1" }
                    if (bareMarks) "\"$code\"" else JSONObject().put("code", code).put("mensaje", message).put("resultado", result)
                        .put("nombre", person?.full).put("primerNombre", person?.first).put("apellidoPaterno", person?.last)
                        .put("foto", person?.photo).put("aula", person?.room).put("tipo", person?.type)
                }
                send(x, 200, answer)
            }
            "POST /tts/generate" -> send(x, 200, JSONObject().put("path", clip(json.optString("text"))))
            "GET /kiosko/config" -> send(x, 200, JSONObject().put("nombre", school.getString("nombre")).put("logo", "/media/logo.png").put("demo", demo))
            else -> common(x, route.replace(" /kiosko/", " /"), json)
        }
    }

    private fun standard(x: HttpExchange, route: String, json: JSONObject) {
        when (route) {
            "POST /login" -> {
                val user = user(json.optString("usuario"), json.optString("clave"))
                    ?: return send(x, 401, "Usuario o clave incorrectos")
                val (access, refresh) = issue()
                return send(x, 200, JSONObject().put("token", access).put("refreshToken", refresh)
                    .put("nombreUsuario", "${user.getString("nombre")} ${user.getString("apellidoPaterno")}"))
            }
            "POST /refresh" -> return renew(x, json)
            "GET /info" -> return send(x, 200, JSONObject().put("nombre", school.getString("nombre")).put("logo", "/media/logo.png").put("color", school.getString("color")))
        }
        if (!authorized(x)) return send(x, 401, "Sesión expirada")
        when (route) {
            "GET /padron" -> send(x, 200, JSONObject().put("personas", JSONArray(people.map {
                JSONObject().put("id", it.id.substringAfter(':')).put("tipo", it.type).put("tarjeta", it.card.ifEmpty { null })
                    .put("nombre", it.full).put("aula", it.room).put("foto", it.photo).put("documento", it.document)
            })))
            "POST /marcar" -> send(x, 200, answered.getOrPut("std|${x.requestHeaders.getFirst("Idempotency-Key")}") {
                val (person, result, message) = mark(json.optString("tarjeta"), json.optString("momento"))
                JSONObject().put("resultado", result).put("mensaje", message).put("nombre", person?.full)
                    .put("nombreVoz", person?.let { "${it.first} ${it.last}" }).put("foto", person?.photo).put("aula", person?.room).put("tipo", person?.type)
            })
            "POST /tts" -> send(x, 200, JSONObject().put("url", clip(json.optString("texto"))))
            "GET /config" -> send(x, 200, JSONObject().put("nombre", school.getString("nombre")).put("logo", "/media/logo.png"))
            else -> common(x, route, json)
        }
    }

    /** Rutas iguales en los dos backends; Kole las lleva bajo /kiosko. */
    private fun common(x: HttpExchange, route: String, json: JSONObject) = when (route) {
        "GET /version" -> send(x, 200, JSONObject().put("versionCode", versionCode).put("versionName", school.getString("versionName")))
        "POST /reset-dia" -> {
            val today = "|${java.time.LocalDate.now()}"
            val gone = marks.keys.filter { it.endsWith(today) }
            gone.forEach(marks::remove)
            send(x, 200, JSONObject().put("borradas", gone.size))
        }
        "POST /diagnostico" -> {
            val events = json.optJSONArray("eventos") ?: JSONArray()
            diagnostics += objects(events)
            println("[stub] diagnóstico de ${json.optString("dispositivo")}: ${events.length()} eventos (total ${diagnostics.size})")
            send(x, 200, JSONObject().put("recibidos", events.length()))
        }
        else -> send(x, 404, "No existe ${route.substringAfter(' ')}")
    }

    /** Primera marca del día ENTRADA (o TARDANZA pasada la hora), luego SALIDA; una repetición dentro de la espera mínima se rechaza. */
    private fun mark(card: String, momento: String): Triple<Person?, String, String> {
        val person = people.firstOrNull { it.card.isNotEmpty() && normal(it.card) == normal(card) }
            ?: return Triple(null, "NO_REGISTRADA", "Tarjeta no registrada")
        val at = runCatching { Instant.parse(momento) }.getOrDefault(Instant.now()).atZone(ZoneId.systemDefault())
        val day = marks.getOrPut("${person.id}|${at.toLocalDate()}") { mutableListOf() }
        day.lastOrNull()?.let {
            if (Duration.between(it, at.toInstant()).abs().seconds < minWaitSeconds)
                return Triple(person, "ESPERA", "Espera mínima para la siguiente marca")
        }
        val result = when { day.isNotEmpty() -> "SALIDA"; at.toLocalTime().isAfter(lateAfter) -> "TARDANZA"; else -> "ENTRADA" }
        day += at.toInstant()
        return Triple(person, result, mapOf("ENTRADA" to "Asistencia registrada", "TARDANZA" to "Tardanza registrada", "SALIDA" to "Salida registrada")[result]!!)
    }

    private fun normal(card: String) = card.uppercase().filter(Char::isLetterOrDigit).trimStart('0')

    private fun user(name: String, password: String) = objects(data.getJSONArray("usuarios"))
        .firstOrNull { it.getString("usuario") == name && it.getString("clave") == password }

    private fun issue(): Pair<String, String> {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        tokens[access] = Instant.now().plusSeconds(tokenSeconds)
        refreshTokens += refresh
        return access to refresh
    }

    private fun renew(x: HttpExchange, json: JSONObject) {
        if (!refreshTokens.remove(json.optString("refreshToken"))) return send(x, 401, "Sesión vencida, vuelva a ingresar")
        val (access, refresh) = issue()
        send(x, 200, JSONObject().put("token", access).put("refreshToken", refresh))
    }

    private fun authorized(x: HttpExchange): Boolean {
        val expires = tokens[x.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")] ?: return false
        return Instant.now().isBefore(expires)
    }

    private fun clip(text: String): String {
        spoken += text
        return "/media/tts/${spoken.size - 1}.wav"
    }

    private fun media(x: HttpExchange, path: String) {
        val name = path.substringAfterLast('/')
        when {
            path.startsWith("/media/tts/") -> send(x, 200, wav(spoken.getOrNull(name.substringBefore('.').toIntOrNull() ?: -1) ?: return send(x, 404, "Sin clip")), "audio/wav")
            else -> send(x, 200, png(name, if (name == "logo.png") 128 else 96), "image/png")
        }
    }

    /** Imagen de relleno: un círculo de un color que sale del nombre. */
    private fun png(seed: String, size: Int): ByteArray {
        val image = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
        val g = image.createGraphics()
        g.color = Color.getHSBColor((seed.hashCode() and 0xFFFF) / 65535f, 0.6f, 0.75f)
        g.fillOval(0, 0, size, size)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /** Clip de relleno: un tono corto en WAV, más largo cuanto más largo el texto. */
    private fun wav(text: String): ByteArray {
        val samples = 8000 * (2 + text.length / 10) / 10
        val buffer = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(8000).putInt(16000).putShort(2).putShort(16).put("data".toByteArray()).putInt(samples * 2)
        for (i in 0 until samples) buffer.putShort((sin(i * 2 * Math.PI * 440 / 8000) * 6000).toInt().toShort())
        return buffer.array()
    }

    private fun send(x: HttpExchange, status: Int, body: Any, type: String? = null) {
        val bytes = body as? ByteArray ?: body.toString().toByteArray()
        x.responseHeaders.add("Content-Type", type ?: if (body is String) "text/plain; charset=utf-8" else "application/json; charset=utf-8")
        x.sendResponseHeaders(status, bytes.size.toLong())
        x.responseBody.use { it.write(bytes) }
    }

    private fun objects(array: JSONArray) = (0 until array.length()).map(array::getJSONObject)

    companion object {
        /** Uno por proceso: las pruebas y el arranque apuntan Kole aquí con kole.base. */
        val shared: BackendStub by lazy { BackendStub().start().also { System.setProperty("kole.base", it.url) } }
    }
}
