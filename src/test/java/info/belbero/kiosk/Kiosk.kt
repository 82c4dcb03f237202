/*
 * Test helpers that act on MainActivity as a person at the kiosk would: launch and log in, click
 * by visible text, type card codes as key events, enter PINs, show a QR to the camera and fake
 * Wi‑Fi scans. launch() remembers every controller so reset() can tear them down and return the
 * shared BackendStub to its start.
 */
package info.belbero.kiosk

import android.net.wifi.WifiManager
import android.os.Looper
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import info.belbero.kiosk.stubs.BackendStub
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowMediaPlayer

/** Lo que hace una persona frente al kiosko, para las pruebas y el arranque. */
object Kiosk {
    val stub: BackendStub get() = BackendStub.shared

    /**
     * Controllers from launch(), kept until reset() tears them down.
     */
    private val open = mutableListOf<ActivityController<MainActivity>>()

    /** Abre el kiosko como el lanzador; el dispositivo de audio acepta cualquier clip. */
    fun launch(): ActivityController<MainActivity> {
        // The value is discarded; the line only makes the shared stub evaluate its port before the
        // activity is built.
        stub.port
        // Every clip reports a 300 ms duration and no preparation delay, so any data source can
        // play.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { open += it }
    }

    /** Cierra lo abierto y deja el stand-in como al principio; cada prueba empieza así. */
    fun reset() {
        // Controllers a test already destroyed are skipped, so none goes through its lifecycle
        // twice.
        open.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        open.clear()
        // start() comes first so a stub that a test left stopped is running before its state is
        // reset.
        stub.start().reset()
    }

    /** Un kiosko nuevo con sesión en Kole (o en el servidor propio con `own`), con su padrón cargado. */
    fun loggedIn(own: Boolean = false): ActivityController<MainActivity> {
        val controller = launch()
        login(controller.get(), "auxiliar", "kiosko2026", if (own) stub.url + "/" else null)
        // check throws if the roster count never appears within waitFor's default ten seconds.
        check(waitFor { texts(controller.get().window.decorView).contains("6 estudiantes · 5 tarjetas") })
        return controller
    }

    /** Deja correr el hilo principal hasta que se cumpla `done` (los hilos de fondo responden entre tanto). */
    fun waitFor(seconds: Int = 10, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            // Sleeping frees the test thread so background threads can post results; with done
            // always false, waitFor is a plain pause.
            Thread.sleep(20)
        }
        return false
    }

    fun views(root: View): List<View> = listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    fun texts(root: View) = views(root).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    /** La vista con ese texto o, si no hay, la primera que empieza con él. */
    fun byText(root: View, text: String) = views(root).filterIsInstance<TextView>().filter { it.isShown }
        .let { shown -> shown.firstOrNull { it.text.toString() == text } ?: shown.first { it.text.toString().startsWith(text) } }

    fun click(root: View, text: String) {
        byText(root, text).performClick()
        // Idling runs what the click posted to the main looper before the caller checks the
        // screen.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Llena el formulario de ingreso y pulsa "Ingresar"; `url` null es Kole. */
    fun login(activity: MainActivity, user: String, password: String, url: String? = null) {
        val root = activity.window.decorView
        views(root).filterIsInstance<RadioButton>().first { it.text == if (url == null) "Kole" else "Servidor propio" }.performClick()
        // Fields are found by hint; getValue throws if a hint is missing.
        val fields = views(root).filterIsInstance<EditText>().associateBy { it.hint.toString() }
        url?.let { fields.getValue("URL del servidor").setText(it) }
        fields.getValue("Usuario").setText(user)
        fields.getValue("Contraseña").setText(password)
        click(root, "Ingresar")
    }

    /** Teclea un código como el lector de tarjetas: sus caracteres y Enter. */
    fun swipe(activity: MainActivity, code: String) {
        KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(code.toCharArray()).forEach { activity.dispatchKeyEvent(it) }
        // Enter, pressed and released, ends the code as a reader would.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
    }

    /** La ventana del último diálogo abierto. */
    fun dialog(): View = ShadowDialog.getLatestDialog().window!!.decorView

    /** Lo que está al frente: el diálogo abierto o, sin él, el kiosko. */
    fun top(activity: MainActivity): View = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView ?: activity.window.decorView

    /** Muestra un QR a la cámara abierta: un cuadro de vista previa (NV21) con el código dibujado. */
    @Suppress("DEPRECATION")
    fun showQr(camera: android.hardware.Camera, text: String) {
        val size = camera.parameters.previewSize
        // An NV21 frame is width times height luma bytes plus half as many chroma bytes; -1 fills
        // it with 0xFF, the brightest luma.
        val frame = ByteArray(size.width * size.height * 3 / 2) { -1 }
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
        // Dark modules are written as 0 into the luma plane only, at a fixed offset from the top
        // left corner.
        for (y in 0 until code.height) for (x in 0 until code.width) if (code[x, y]) frame[(y + 90) * size.width + x + 170] = 0
        shadowOf(camera).invokePreviewCallback(frame)
    }

    /** Redes que verá el próximo escaneo, como "nombre:nivel:capacidades". */
    fun networks(activity: MainActivity, list: List<String>) {
        val wifi = activity.applicationContext.getSystemService(WifiManager::class.java)!!
        shadowOf(wifi).setScanResults(list.mapIndexed { i, net ->
            val (ssid, level, caps) = net.split(':')
            // BSSIDs are made unique from the list index; every network reports the same
            // frequency.
            ShadowScanResult.newInstance(ssid, "00:00:00:00:00:%02d".format(i), caps, level.toInt(), 2412)
        })
    }

    /** Teclea un PIN en el teclado del diálogo y lo acepta. */
    fun pin(code: String) {
        val root = dialog()
        code.forEach { d -> views(root).filterIsInstance<TextView>().first { it.text == d.toString() }.performClick() }
        click(root, "Aceptar")
    }
}
