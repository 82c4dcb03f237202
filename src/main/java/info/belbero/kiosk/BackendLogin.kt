/*
 * Holds access and refresh strings plus a display name; refresh may be null.
 */
package info.belbero.kiosk

data class BackendLogin(val access: String, val refresh: String?, val displayName: String)
