package info.belbero.kiosk

/**
 * In milliseconds, so 8000 is eight seconds.
 */
private const val HERO_MS = 8000L
private const val AUXILIARY_PIN = "1234"
private const val QR_CAMERA_PERMISSION = 706
val OFFLINE_PHRASES = listOf(
    "Asistencia guardada", "Tarjeta guardada",
    "Tarjeta no registrada", "Voz activada", "Wi\u2011Fi apagado", "Wi\u2011Fi encendido",
    "D\u00eda reiniciado",
    "Asistencia registrada", "Salida registrada", "Tardanza registrada",
)
/**
 * A set keeps membership checks constant-time.
 */
val UNKNOWN_CARD_NAMES = setOf(
    "Tarjeta por validar", "Tarjeta no validada", "No se pudo validar la tarjeta",
)
