/*
 * Runs the kiosk outside the suite as a scripted session: it launches MainActivity against the
 * shared stub, logs in from system properties when no saved session opened the kiosk, then plays
 * the lines of the kiosk.cards file. After startup, login and each line, shot() saves a numbered
 * PNG under target/ and prints the visible texts.
 */
package info.belbero.kiosk

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.EditText
import android.widget.SeekBar
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * Arranque del kiosko en este equipo: MainActivity bajo Robolectric contra el stand-in de stubs/.
 * Ingresa con -Dkiosk.backend (kole o propio), -Dkiosk.user y -Dkiosk.password, sigue las líneas
 * de -Dkiosk.cards (un código de tarjeta, o un paso del auxiliar: ver README) y guarda una captura
 * en target/ después de cada paso. No es parte de las pruebas: se corre por nombre (README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class KioskStart {
    /**
     * Numbers the screenshots in the order taken; shot() increments it before formatting.
     */
    private var step = 0

    @Test
    fun start() {
        val stub = Kiosk.stub
        println("Stand-in del backend en ${stub.url}")
        var controller = Kiosk.launch()
        var activity = controller.get()
        shot(activity, "inicio")
        // A hero already present means a saved session opened the kiosk, so the login form is
        // skipped.
        if (activity.hero == null) {
            val own = System.getProperty("kiosk.backend", "kole") == "propio"
            Kiosk.login(activity, System.getProperty("kiosk.user", ""), System.getProperty("kiosk.password", ""),
                if (own) System.getProperty("kiosk.url", stub.url + "/") else null)
            Kiosk.waitFor { activity.hero != null }
            // A fixed three-second pause after the wait, so late updates reach the screenshot.
            Kiosk.waitFor(3) { false }
            shot(activity, if (activity.hero != null) "kiosko" else "ingreso")
        }
        // Without the property the list is empty and only the startup shots are taken; blank lines
        // are dropped after trimming.
        System.getProperty("kiosk.cards")?.let { File(it).readLines() }.orEmpty().map(String::trim).filter(String::isNotEmpty).forEach { line ->
            val word = line.substringBefore(' ')
            // Everything after the first space, or empty for a line without one, such as a bare
            // card code.
            val rest = line.substringAfter(' ', "")
            // Lines match on their first word; any other first word makes the whole line, spaces
            // included, a card code to swipe.
            when (word) {
                ">" -> Kiosk.click(Kiosk.top(activity), rest)
                "elegir" -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(rest.toInt())
                "pin" -> Kiosk.pin(rest)
                "escribir" -> Kiosk.views(Kiosk.top(activity)).filterIsInstance<EditText>().first().setText(rest)
                "brillo" -> Kiosk.views(Kiosk.top(activity)).filterIsInstance<SeekBar>().first().let { shadowOf(it).onSeekBarChangeListener.onProgressChanged(it, rest.toInt(), true) }
                "servidor" -> if (rest == "apagado") stub.stop() else stub.start()
                "redes" -> Kiosk.networks(activity, rest.split(','))
                "qr" -> {
                    // Granted before pressing QR, so the activity opens a camera that showQr can
                    // feed.
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
                    Kiosk.click(activity.window.decorView, "QR")
                    Kiosk.showQr(activity.camera!!, rest)
                }
                "reabrir" -> {
                    // reabrir destroys the current activity and launches a new one, so later lines
                    // and shots use the new activity.
                    controller.pause().stop().destroy()
                    controller = Kiosk.launch()
                    activity = controller.get()
                }
                "esperar" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(rest.toLong()))
                else -> Kiosk.swipe(activity, line)
            }
            // A fixed three-second pause lets each step settle before its shot.
            Kiosk.waitFor(3) { false }
            // Words made only of symbols, such as >, are saved as toque.
            shot(activity, word.filter(Char::isLetterOrDigit).ifEmpty { "toque" })
        }
        if (stub.diagnostics.isNotEmpty()) println("Diagnóstico recibido por el stand-in: ${stub.diagnostics.size} eventos")
    }

    /** La pantalla del kiosko, con el diálogo abierto encima y centrado. */
    private fun shot(activity: MainActivity, name: String) {
        val view = activity.window.decorView
        // Both sides are at least 1 because createBitmap rejects zero sizes before the first
        // layout.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let {
            // The dialog is drawn centered over the activity.
            canvas.translate((view.width - it.width) / 2f, (view.height - it.height) / 2f)
            it.draw(canvas)
        }
        // Files come out as target/arranque-01-inicio.png, arranque-02-…, in step order.
        val file = File("target/arranque-%02d-%s.png".format(++step, name))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Captura: $file · ${Kiosk.texts(Kiosk.top(activity)).filter { it.isNotBlank() }.joinToString(" | ")}")
    }
}
