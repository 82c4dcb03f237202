package info.belbero.kiosk

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Arranque del kiosko en este equipo: MainActivity bajo Robolectric contra el stand-in de stubs/.
 * Ingresa con -Dkiosk.backend (kole o propio), -Dkiosk.user y -Dkiosk.password, teclea cada línea
 * de -Dkiosk.cards como una lectura del lector y guarda una captura en target/ después de cada paso.
 * No es parte de las pruebas: se corre por nombre (README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class KioskStart {
    private var step = 0

    @Test
    fun start() {
        val stub = Kiosk.stub
        println("Stand-in del backend en ${stub.url}")
        val activity = Kiosk.launch().get()
        shot(activity, "inicio")
        if (activity.hero == null) {
            val own = System.getProperty("kiosk.backend", "kole") == "propio"
            Kiosk.login(activity, System.getProperty("kiosk.user", ""), System.getProperty("kiosk.password", ""),
                if (own) System.getProperty("kiosk.url", stub.url + "/") else null)
            Kiosk.waitFor { activity.hero != null }
            Kiosk.waitFor(3) { false }
            shot(activity, if (activity.hero != null) "kiosko" else "ingreso")
        }
        System.getProperty("kiosk.cards")?.let { File(it).readLines() }.orEmpty().filter { it.isNotBlank() }.forEach { code ->
            Kiosk.swipe(activity, code)
            Kiosk.waitFor(3) { false }
            shot(activity, "lectura")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
            Kiosk.waitFor(1) { false }
            shot(activity, "feed")
        }
    }

    private fun shot(activity: MainActivity, name: String) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/arranque-%02d-%s.png".format(++step, name))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Captura: $file · ${Kiosk.texts(view).filter { it.isNotBlank() }.joinToString(" | ")}")
    }
}
