/*
 * Wraps the school's REST API for the kiosk: it signs in, downloads the people the kiosk can
 * recognise, records attendance marks and fetches configuration, speech audio and daily resets.
 * Every call goes through requestText, which builds the URL, attaches the bearer token from the
 * SessionVault, and on a 401 refreshes the session once and repeats the call. login returns tokens
 * for the caller to keep, and refreshSession writes new tokens into the vault, so later requests
 * pick them up. Roster and staff JSON are turned into Student records, with blank or literal
 * "null" values treated as absent.
 */
package info.belbero.kiosk

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.net.HttpURLConnection
import java.net.URL

/**
 * Holds no token itself: each request reads the current access token from the vault, so whatever
 * the vault stores at call time is what gets sent.
 */
class KoleApi(private val vault: SessionVault) : KioskBackend {
    // La propiedad kole.base apunta a otro servidor (pruebas y arranque en este equipo).
    companion object { private val BASE = System.getProperty("kole.base") ?: "https://api.kiosk.example" }

    override fun login(username: String, password: String): BackendLogin {
        // The empty token field is sent as part of the login body.
        val body = JSONObject().put("usuario", username).put("password", password).put("token", "")
        val response = request("POST", "/auth/app/usuario/login", body, extraHeaders = mapOf("x-kole-sesion" to "app"))
        val access = response.optString("token")
        // A response without an access token fails here with IllegalArgumentException instead of
        // returning an unusable login.
        require(access.isNotBlank()) { "Kole no devolvió una sesión válida." }
        val refresh = response.optString("refreshToken").takeIf { it.isNotBlank() }
        val person = response.optJSONObject("user") ?: JSONObject()
        // For nombre "Ana" and a blank apellidoPaterno the label is "Ana"; if both are blank, the
        // username is shown instead.
        val label = listOf(person.optString("nombre"), person.optString("apellidoPaterno")).filter { it.isNotBlank() }.joinToString(" ").ifBlank { username }
        return BackendLogin(access, refresh, label)
    }

    fun downloadRoster(): List<Student> {
        val raw = JSONTokener(requestText("GET", "/aula/withAlumnos?contexto=asistencia")).nextValue()
        // Accepts three response shapes in turn: an object with "data", an object with "aulas", or
        // a bare array.
        val classrooms = (raw as? JSONObject)?.optJSONArray("data")
            ?: (raw as? JSONObject)?.optJSONArray("aulas")
            ?: raw as? JSONArray
            ?: throw IllegalStateException("Kole devolvió un formato de aulas inesperado.")
        val people = linkedMapOf<String, Student>()
        for (r in 0 until classrooms.length()) {
            val room = classrooms.optJSONObject(r) ?: continue
            val classroomName = listOf(
                room.optString("nombre"), room.optJSONObject("grado")?.optString("nombre"),
                room.optJSONObject("seccion")?.optString("nombre")
            ).filter { !it.isNullOrBlank() }.distinct().joinToString(" · ").ifBlank { "Colegio" }
            val enrollments = room.optJSONArray("matriculas") ?: continue
            for (e in 0 until enrollments.length()) {
                val enrollment = enrollments.optJSONObject(e) ?: continue
                val student = enrollment.optJSONObject("alumno") ?: continue
                val cardJson = student.optJSONObject("tarjeta") ?: enrollment.optJSONObject("tarjeta")
                // A card of " ABC1 " becomes "ABC1"; the literal text "null" counts as no card.
                val card = cardJson?.optString("codigo")?.trim()?.takeIf { it.isNotBlank() && it != "null" } ?: ""
                val studentId = student.optString("id").takeIf { it.isNotBlank() && it != "null" }
                // Clave: la tarjeta en minúsculas o, sin tarjeta, el id del alumno.
                val key = when { card.isNotBlank() -> card.lowercase(); studentId != null -> "alumno:$studentId"; else -> continue }
                val person = student.optJSONObject("user") ?: JSONObject()
                val displayName = enrollment.optString("nombreCompletoAlumno").takeIf { it.isNotBlank() }
                    ?: listOf(person.optString("nombre"), person.optString("apellidoPaterno"), person.optString("apellidoMaterno"))
                        .filter { it.isNotBlank() }.joinToString(" ").ifBlank { "Alumno" }
                // The first of these field names that holds a value wins, and for each name the
                // student, then the user, then the enrollment is checked.
                val document = listOf("dni","documento","numeroDocumento","documentoIdentidad","nroDocumento").firstNotNullOfOrNull { key ->
                    sequenceOf(student.optString(key), person.optString(key), enrollment.optString(key)).map { it.trim() }.firstOrNull { it.isNotBlank() && it != "null" }
                }.orEmpty()
                val photoValue = person.optJSONObject("photo") ?: student.optJSONObject("photo")
                // A full "url" is used as is; otherwise a "path" is made absolute against the base
                // server.
                val photoUrl = photoValue?.optString("url")?.takeIf { it.isNotBlank() } ?: photoValue?.optString("path")?.takeIf { it.isNotBlank() }?.let(::absolute) ?: ""
                // Una entrada con tarjeta reemplaza a la anterior con la misma clave.
                if (key !in people || card.isNotBlank()) people[key] = Student(card, displayName, classroomName, photoUrl, document, key)
            }
        }
        // linkedMapOf keeps the order in which keys were first inserted.
        return people.values.toList()
    }

    override fun mark(card: String, capturedAt: String, idempotencyKey: String): MarkResult {
        // The same card is sent under both codigo and new_codigo, and the idempotency key lets the
        // server recognise a repeated submission of this mark.
        val body = JSONObject().put("codigo", card).put("new_codigo", card).put("momento", capturedAt).put("detalle", true)
        val text = requestText("POST", "/asistencia/marcar", body, extraHeaders = mapOf("Idempotency-Key" to idempotencyKey)).trim()
        if (text.startsWith("{")) {
            val json = JSONObject(text)
            fun opt(key: String) = json.optString(key).takeIf { it.isNotBlank() && it != "null" }
            // A JSON reply missing "code" is reported as code "2", the same code the plain-text
            // branch maps to an unregistered card.
            return MarkResult(opt("code") ?: "2", opt("mensaje") ?: "", opt("resultado") ?: "", opt("nombre"), opt("primerNombre"), opt("apellidoPaterno"), opt("foto")?.let(::absolute) ?: "", opt("aula"), opt("tipo"), opt("detalle"))
        }
        // Respuesta sin JSON: solo el código, quizá entre comillas.
        val code = text.removeSurrounding("\"").removeSurrounding("'")
        // Only codes "0" to "3" get a fixed message; any other text falls back to a generic one.
        val message = when (code) { "0" -> "Colegio o periodo no habilitado"; "1" -> "Asistencia registrada"; "2" -> "Tarjeta no registrada"; "3" -> "Espera mínima para la siguiente marca"; else -> "Respuesta inesperada de Kole" }
        return MarkResult(code, message)
    }

    /**
     * Returns null when the server gives no audio path.
     */
    override fun tts(text: String): String? = request("POST", "/tts/generate", JSONObject().put("text", text)).optString("path").takeIf { it.isNotBlank() }?.let(::absolute)

    fun isDemoSchool(): Boolean = request("GET", "/kiosko/config").optBoolean("demo", false)

    override fun resetDay(): JSONObject = request("POST", "/kiosko/reset-dia", JSONObject())

    override fun uploadDiagnostics(body: JSONObject) { requestText("POST", "/kiosko/diagnostico", body) }

    fun refreshSession(): Boolean {
        val refresh = vault.refresh() ?: return false
        return try {
            // auth = false sends no bearer header, so a 401 here cannot trigger another refresh
            // inside requestText.
            val response = request("POST", "/auth/refresh", JSONObject().put("refreshToken", refresh), auth = false)
            val newAccess = response.optString("token")
            if (newAccess.isNotBlank()) {
                // If the server does not send a new refresh token, the old one is stored again.
                val newRefresh = response.optString("refreshToken").ifBlank { refresh }
                vault.save(newAccess, newRefresh)
                true
            } else {
                false
            }
        } catch (_: Exception) {
            false
        }
    }

    override fun kioskConfig(): JSONObject = request("GET", "/kiosko/config")
    override fun kioskVersion(): JSONObject = request("GET", "/kiosko/version")
    override fun absoluteUrl(path: String): String = absolute(path)
    /**
     * A failure in the staff list is swallowed so students still load, while roster failures still
     * propagate.
     */
    override fun downloadPeople(): List<Student> = downloadRoster() +
        try { downloadStaff() } catch (_: Exception) { emptyList() }

    fun downloadStaff(): List<Student> {
        val array = JSONArray(requestText("GET", "/kiosko/personal"))
        return (0 until array.length()).mapNotNull { i ->
            val o = array.optJSONObject(i) ?: return@mapNotNull null
            // optInt gives 0 for a missing or non-numeric id, so such entries are dropped along
            // with negative ids.
            val id = o.optInt("id")
            if (id <= 0) return@mapNotNull null
            Student(
                o.optString("tarjeta").trim().takeIf { it.isNotBlank() && it != "null" } ?: "",
                o.optString("nombre").trim(),
                "Personal",
                o.optString("foto").takeIf { it.isNotBlank() && it != "null" }?.let(::absolute) ?: "",
                o.optString("documento").takeIf { it != "null" } ?: "",
                "personal:$id"
            )
        }
    }

    private fun request(method: String, path: String, body: JSONObject? = null, auth: Boolean = true, extraHeaders: Map<String, String> = emptyMap()): JSONObject =
        JSONObject(requestText(method, path, body, auth, extraHeaders))

    private fun requestText(method: String, path: String, body: JSONObject? = null, auth: Boolean = true, extraHeaders: Map<String, String> = emptyMap(), retry: Boolean = true): String {
        val connection = URL("$BASE/api/v1$path").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 8_000
            connection.readTimeout = 12_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // On a retry after refresh, this reads the newly saved token.
            if (auth) vault.access()?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            extraHeaders.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            if (body != null) { connection.doOutput = true; connection.outputStream.use { it.write(body.toString().toByteArray()) } }
            val status = connection.responseCode
            // errorStream can be null on failures; orEmpty then yields an empty body.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            // Token rechazado: se renueva la sesión y se repite la petición una sola vez.
            if (status == 401 && auth && retry && vault.refresh() != null && refreshSession()) {
                return requestText(method, path, body, auth, extraHeaders, retry = false)
            }
            // Any non-2xx status after the retry check raises ApiException with the status and the
            // raw body.
            if (status !in 200..299) throw ApiException(status, text)
            return text
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Paths starting with "http" (including https) pass through; "img/a.png" and "/img/a.png" both
     * become BASE + "/img/a.png", without the /api/v1 prefix.
     */
    private fun absolute(path: String): String = if (path.startsWith("http")) path else "$BASE${if (path.startsWith('/')) "" else "/"}$path"
}
