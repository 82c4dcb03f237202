/*
 * Holds one roster person; key defaults to the lowercased card.
 */
package info.belbero.kiosk

data class Student(
    val card: String,
    val name: String,
    val room: String,
    val photo: String,
    val document: String = "",
    val key: String = card.lowercase()
)
