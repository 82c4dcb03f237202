package info.belbero.kiosk

// Interpretaciones posibles del código leído de una tarjeta: el texto tal cual,
// sin ceros a la izquierda y, si es numérico o hexadecimal, sus variantes
// decimales, hexadecimales y con los bytes invertidos. El orden es determinista.
object CardCodes {
    // Mayúsculas y solo letras y dígitos.
    fun clean(raw: String): String =
        raw.trim().uppercase().filter { it.isLetterOrDigit() }

    fun candidates(raw: String): List<String> {
        val code = clean(raw)
        if (code.isEmpty()) return emptyList()
        // A linked set drops repeated variants and keeps insertion order, so the output order is
        // deterministic.
        val out = linkedSetOf<String>()
        out.add(code) // texto tal cual
        // variante sin ceros a la izquierda
        out.add(code.trimStart('0').ifEmpty { "0" })
        // At most 19 digits so the value can fit a Long. toLongOrNull still returns null above
        // Long.MAX_VALUE.
        val asNumber = if (code.all { it.isDigit() } && code.length <= 19) code.toLongOrNull() else null
        // A digit-only code is read as both decimal and hex, so "10" also yields 16.
        val asHex = if (code.length <= 16 && code.all { it.isDigit() || it in 'A'..'F' }) code.toLongOrNull(16) else null
        asNumber?.let { addNumberVariants(out, it) }
        asHex?.let { addNumberVariants(out, it) }
        return out.toList()
    }

    private fun addNumberVariants(out: MutableSet<String>, value: Long) {
        if (value < 0) return
        out.add(value.toString())
        out.add(value.toString().padStart(10, '0'))                       // decimal a 10 cifras
        out.add(value.toString(16).uppercase())                           // hexadecimal
        out.add(value.toString(16).uppercase().padStart(8, '0'))
        if (value <= 0xFFFFFFFFL) {                                      // 32 bits con los bytes invertidos
            // reverseBytes moves the reversed low four bytes into the high half, and ushr 32
            // brings them down, e.g. 0x11223344 becomes 0x44332211.
            val swapped = java.lang.Long.reverseBytes(value) ushr 32
            out.add(swapped.toString())
            out.add(swapped.toString().padStart(10, '0'))
            out.add(swapped.toString(16).uppercase().padStart(8, '0'))
        }
    }
}
