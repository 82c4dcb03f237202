/*
 * Exception carrying a status; a blank message gets a default text naming it.
 */
package info.belbero.kiosk

class ApiException(val status: Int, message: String) :
    Exception(message.ifBlank { "Error del servidor ($status)" })
