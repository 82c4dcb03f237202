/*
 * Defines the backend calls the kiosk makes: configuration and version lookup, attendance marks
 * with an idempotency key, people download, text to speech, diagnostics upload, day reset, login
 * and absolute URLs. Each network call declares ApiException, IOException and JSONException, and
 * Diagnostics relies on uploadDiagnostics throwing on failure so that its queue file is kept.
 */
package info.belbero.kiosk

import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/** Contrato mínimo del backend que el kiosko usa. */
interface KioskBackend {
    @Throws(ApiException::class, IOException::class, JSONException::class)
    fun kioskConfig(): JSONObject

    @Throws(ApiException::class, IOException::class, JSONException::class)
    fun kioskVersion(): JSONObject

    @Throws(ApiException::class, IOException::class, JSONException::class)
    fun mark(card: String, capturedAt: String, idempotencyKey: String): MarkResult

    @Throws(ApiException::class, IOException::class, JSONException::class)
    fun downloadPeople(): List<Student>

    @Throws(ApiException::class, IOException::class, JSONException::class)
    fun tts(text: String): String?

    @Throws(ApiException::class, IOException::class, JSONException::class)
    fun uploadDiagnostics(body: JSONObject)

    @Throws(ApiException::class, IOException::class, JSONException::class)
    fun resetDay(): JSONObject

    /** URL absoluta para una ruta del backend. */
    fun absoluteUrl(path: String): String

    @Throws(ApiException::class, IOException::class, JSONException::class)
    fun login(username: String, password: String): BackendLogin
}
