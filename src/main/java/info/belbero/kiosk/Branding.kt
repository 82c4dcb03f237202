package info.belbero.kiosk

// Identidad visual: nombre, logo y color principal.
data class Branding(val name: String, val logo: String, val color: String)
