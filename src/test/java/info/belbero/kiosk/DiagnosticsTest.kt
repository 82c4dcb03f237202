/*
 * Exercises the diagnostic upload behind the settings dialog: start, key and read events queue in
 * diagnostico.jsonl under filesDir and go to the stub when Enviar is pressed.
 */
package info.belbero.kiosk

import info.belbero.kiosk.Kiosk.click
import info.belbero.kiosk.Kiosk.dialog
import info.belbero.kiosk.Kiosk.pin
import info.belbero.kiosk.Kiosk.stub
import info.belbero.kiosk.Kiosk.swipe
import info.belbero.kiosk.Kiosk.waitFor
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * "Enviar" sube el diagnóstico y una subida fallida conserva la cola; una línea
 * dañada de la cola (proceso cerrado a mitad de una escritura) no impide las subidas.
 * Diagnostics es un objeto que arranca una sola vez: esta clase usa su propio sandbox.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DiagnosticsTest {
    @Before fun setUp() = Kiosk.reset()
    @After fun tearDown() = Kiosk.reset()

    /**
     * Opens settings with the PIN and presses Enviar; the activity must already be logged in.
     */
    private fun send(activity: MainActivity) {
        click(activity.window.decorView, "Ajustes")
        pin("1234")
        click(dialog(), "Enviar")
    }

    @Test
    fun failedUploadKeepsTheQueueForTheNextOne() {
        val activity = Kiosk.loggedIn().get()
        stub.stop()
        swipe(activity, "0004521873")
        send(activity)
        // Polls a full second with no condition, giving the failed upload time to finish.
        waitFor(1) { false }
        File(activity.filesDir, "diagnostico.jsonl").appendText("{\"t\":\"2026-12-16T08:0\n")
        stub.start()
        send(activity)
        // The read, key and start events queued while the stub was down must all arrive with the
        // second send.
        assertTrue(waitFor { stub.diagnostics.any { it.getString("tipo") == "lectura" } })
        assertTrue(stub.diagnostics.any { it.getString("tipo") == "tecla" } && stub.diagnostics.any { it.getString("tipo") == "inicio" })
    }
}
