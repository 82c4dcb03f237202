/*
 * One queued read: a local id, the card code and the capture instant as ISO text.
 */
package info.belbero.kiosk

data class PendingScan(val id: String, val card: String, val capturedAt: String)
