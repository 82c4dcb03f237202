package info.belbero.kiosk

/** Un elemento del feed del kiosko. */
data class FeedItem(
    val name: String,
    val room: String,
    val at: String,
    val state: String,
    val photo: String,
    /** Id del registro en el backend, si lo hay. */
    val scanId: String? = null,
)
