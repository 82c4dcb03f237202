/*
 * Stores the session's access and refresh tokens under fixed keys in the app's private preferences
 * file.
 */
package info.belbero.kiosk

import android.content.Context

/** Tokens de la sesión del kiosko, guardados en las preferencias de la app. */
class SessionVault(context: Context) {
    private val prefs = context.getSharedPreferences("sesion", Context.MODE_PRIVATE)

    fun access(): String? = prefs.getString("access", null)

    fun refresh(): String? = prefs.getString("refresh", null)

    fun save(access: String, refresh: String?) {
        // A null refresh removes that key; apply() updates memory at once and writes to disk in
        // the background.
        prefs.edit().putString("access", access).putString("refresh", refresh).apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }
}
