/*
 * Implements the kiosk backend over a JSON HTTP service rooted at the base URL plus "/kiosko/v1",
 * covering login, roster download, attendance marks, speech, config, version, day reset,
 * diagnostics and branding. Every call goes through request/requestText, which sets headers, adds
 * the vault's bearer token when useAuth is set and sends the body. On a 401 it refreshes the
 * session once via refreshSession and repeats the call with retry off. Any other non-2xx status
 * throws ApiException carrying the status and body text. The speech, version and diagnostics calls
 * treat 404 or 501 as an unsupported endpoint, and relative media paths are made absolute through
 * absoluteUrl.
 */
package info.belbero.kiosk

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class StandardApi(
    private val base: String,
    private val vault: SessionVault
) : KioskBackend {
    override fun login(username: String, password: String): BackendLogin {
        val j = request(
            "POST",
            "/login",
            JSONObject().put("usuario", username).put("clave", password),
            useAuth = false
        )
        val token = j.optString("token")
        // A blank token fails the login, but a missing refresh token is allowed and becomes null,
        // and a blank display name falls back to the username typed.
        if (token.isBlank()) throw IllegalArgumentException("El servidor no devolvió una sesión válida.")
        return BackendLogin(
            token,
            j.optPresent("refreshToken"),
            j.optString("nombreUsuario").ifBlank { username }
        )
    }

    override fun downloadPeople(): List<Student> {
        // A missing "personas" array gives an empty list, and entries that are not objects or lack
        // an id are dropped instead of failing the whole download.
        val arr = JSONObject(requestText("GET", "/padron")).optJSONArray("personas")
            ?: JSONArray()
        return (0 until arr.length()).mapNotNull { i ->
            val p = arr.optJSONObject(i) ?: return@mapNotNull null
            val id = p.optPresent("id") ?: return@mapNotNull null
            // Any tipo other than "personal" counts as "alumno", so the key reads like
            // "personal:17" or "alumno:17" and equal ids of the two kinds stay distinct.
            val type = if (p.optString("tipo") == "personal") "personal" else "alumno"
            Student(
                p.opt("tarjeta")?.takeIf { it != JSONObject.NULL }?.toString()?.trim().orEmpty(),
                p.optString("nombre").trim().ifBlank { "Sin nombre" },
                p.optPresent("aula") ?: if (type == "personal") "Personal" else "",
                p.optPresent("foto")?.let(::absoluteUrl).orEmpty(),
                p.optString("documento").takeIf { it != "null" }.orEmpty(),
                "$type:$id"
            )
        }
    }

    override fun mark(card: String, capturedAt: String, idempotencyKey: String): MarkResult {
        val j = request(
            "POST",
            "/marcar",
            JSONObject().put("tarjeta", card).put("momento", capturedAt),
            headers = mapOf("Idempotency-Key" to idempotencyKey)
        )
        // A missing result is read as "NO_REGISTRADA"; only ENTRADA, TARDANZA and SALIDA give code
        // "1", every other value gives "2", and the voice name falls back to nombre.
        val resultado = j.optPresent("resultado") ?: "NO_REGISTRADA"
        return MarkResult(
            if (resultado in setOf("ENTRADA", "TARDANZA", "SALIDA")) "1" else "2",
            j.optPresent("mensaje").orEmpty(),
            resultado,
            j.optPresent("nombre"),
            null,
            j.optPresent("nombreVoz") ?: j.optPresent("nombre"),
            j.optPresent("foto")?.let(::absoluteUrl).orEmpty(),
            j.optPresent("aula"),
            j.optPresent("tipo"),
            j.optPresent("detalle")
        )
    }

    override fun tts(text: String): String? = try {
        request("POST", "/tts", JSONObject().put("texto", text)).optString("url")
            .takeIf { it.isNotBlank() }?.let(::absoluteUrl)
    } catch (e: ApiException) {
        // A 404 or 501 means the server offers no speech, so the caller gets null, while other
        // failures still propagate.
        if (e.status == 404 || e.status == 501) null else throw e
    }

    override fun kioskConfig(): JSONObject = request("GET", "/config")
    override fun kioskVersion(): JSONObject = try {
        request("GET", "/version")
    } catch (e: ApiException) {
        // A server without a version endpoint is reported as versionCode 0.
        if (e.status == 404 || e.status == 501) JSONObject().put("versionCode", 0) else throw e
    }

    override fun resetDay(): JSONObject = request("POST", "/reset-dia", JSONObject())

    override fun uploadDiagnostics(body: JSONObject) {
        try {
            requestText("POST", "/diagnostico", body)
        } catch (e: ApiException) {
            // On an unsupported diagnostics endpoint the upload is silently dropped.
            if (e.status != 404 && e.status != 501) throw e
        }
    }

    override fun absoluteUrl(path: String): String = if (path.startsWith("http")) path
    else rootOf(base) + if (path.startsWith("/")) path else "/$path"

    fun info(): Branding {
        val j = request("GET", "/info", useAuth = false)
        return Branding(
            j.optString("nombre").ifBlank { "Asistencia" },
            j.optPresent("logo")?.let(::absoluteUrl).orEmpty(),
            j.optString("color").let { if (Regex("#[0-9A-Fa-f]{6}([0-9A-Fa-f]{2})?").matches(it)) it else "" }
        )
    }

    private fun refreshSession(): Boolean {
        val refreshToken = vault.refresh() ?: return false
        return try {
            // With useAuth and retry both off, a 401 here cannot trigger another refresh and
            // recurse.
            val j = request(
                "POST",
                "/refresh",
                JSONObject().put("refreshToken", refreshToken),
                useAuth = false,
                retry = false
            )
            val token = j.optString("token")
            if (token.isNotBlank()) {
                // The old refresh token is kept when the server does not send a new one.
                vault.save(token, j.optString("refreshToken").ifBlank { refreshToken })
                true
            } else false
        } catch (_: Exception) {
            // Any failure reports false, so requestText then throws the original 401.
            false
        }
    }

    private fun request(
        method: String,
        path: String,
        body: JSONObject? = null,
        useAuth: Boolean = true,
        headers: Map<String, String> = emptyMap(),
        retry: Boolean = true
    ): JSONObject = JSONObject(requestText(method, path, body, useAuth, headers, retry))

    private fun requestText(
        method: String,
        path: String,
        body: JSONObject? = null,
        useAuth: Boolean = true,
        headers: Map<String, String> = emptyMap(),
        retry: Boolean = true
    ): String {
        val connection = (URL("${base.trimEnd('/')}/kiosko/v1$path").openConnection() as HttpURLConnection)
        connection.requestMethod = method
        connection.connectTimeout = 8_000
        connection.readTimeout = 12_000
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        // With no stored access token the request goes out without Authorization.
        if (useAuth) vault.access()?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        // Extra headers are set last, so they can override the defaults above.
        headers.forEach { (k, v) -> connection.setRequestProperty(k, v) }
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        try {
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            // errorStream can be null, which yields an empty body text.
            val text = stream?.use { it.bufferedReader().readText() }.orEmpty()
            // On an expired session, refresh once and repeat the request without further retries.
            if (status == 401 && useAuth && retry && refreshSession()) {
                return requestText(method, path, body, useAuth, headers, retry = false)
            }
            if (status !in 200..299) throw ApiException(status, text)
            return text
        } finally {
            // The connection is closed even when the call retries or throws.
            connection.disconnect()
        }
    }

    companion object {
        /**
         * Input without an http(s) scheme comes back with trailing slashes removed.
         */
        fun rootOf(url: String): String = Regex("^(https?://[^/]+)").find(url.trim())?.value
            ?: url.trimEnd('/')
    }
}

/**
 * Treats blank values and the text "null" as absent.
 */
private fun JSONObject.optPresent(key: String): String? = optString(key)
    .takeIf { it.isNotBlank() && it != "null" }
