/*
 * Reply to a single mark request. drain turns it into a feed item, and speak turns it into a
 * phrase. Code "1" means success, and result carries the state.
 */
package info.belbero.kiosk

data class MarkResult(
    val code: String,
    val message: String,
    val result: String = "",
    val name: String? = null,
    val firstName: String? = null,
    val lastName: String? = null,
    val photo: String = "",
    val room: String? = null,
    val kind: String? = null,
    val detail: String? = null
)
