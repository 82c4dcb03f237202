/*
 * Drives a logged-in kiosk through its PIN-guarded auxiliary actions: hand search and marking,
 * resetting the day, lock task mode and brightness. Each test starts from Kiosk.reset() and works
 * by clicking visible text and typing PINs into the latest dialog.
 */
package info.belbero.kiosk

import android.app.ActivityManager
import android.content.DialogInterface
import android.widget.EditText
import android.widget.SeekBar
import info.belbero.kiosk.Kiosk.click
import info.belbero.kiosk.Kiosk.dialog
import info.belbero.kiosk.Kiosk.pin
import info.belbero.kiosk.Kiosk.stub
import info.belbero.kiosk.Kiosk.swipe
import info.belbero.kiosk.Kiosk.texts
import info.belbero.kiosk.Kiosk.views
import info.belbero.kiosk.Kiosk.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.LocalTime

/** PIN, búsqueda, reinicio del día, bloqueo y brillo. */
@RunWith(RobolectricTestRunner::class)
class AuxTest {
    /**
     * At LocalTime.MAX the wall clock can never be past lateAfter, so the results checked here
     * don't depend on when the tests run.
     */
    @Before fun setUp() { Kiosk.reset(); stub.lateAfter = LocalTime.MAX }
    @After fun tearDown() = Kiosk.reset()

    @Test
    fun pinGuardsTheSearchThatMarksByHand() {
        val activity = Kiosk.loggedIn().get()
        click(activity.window.decorView, "Buscar")
        // A wrong PIN must put the error text in the latest dialog; the next pin() types into
        // whatever dialog is latest then.
        pin("0000")
        assertTrue("PIN incorrecto" in texts(dialog()))
        pin("1234")
        // single() fails the test unless the search dialog holds exactly one text field.
        val query = views(dialog()).filterIsInstance<EditText>().single()
        // Lowercase, unaccented queries must find accented names; a person without a card gets a
        // toast instead of a mark.
        query.setText("lucia")
        click(dialog(), "Lucía Mariátegui Soto")
        assertEquals("Lucía Mariátegui Soto no tiene tarjeta registrada.", ShadowToast.getTextOfLatestToast())
        // Two partial words, each matching the start of a different word of the name.
        query.setText("nunez hua")
        click(dialog(), "José Núñez Huamán")
        assertEquals("José Núñez Huamán", activity.hero!!.name.text)
        // The hero shows the name at once, but the state reads Entrada only after the stub
        // answers, so waitFor polls the main looper.
        assertTrue(waitFor { activity.hero!!.state.text == "Entrada" })
    }

    @Test
    fun resetEmptiesTheKioskAndTheServerDayOrTellsWhyNot() {
        val activity = Kiosk.loggedIn().get()
        swipe(activity, "0004521873")
        assertTrue(waitFor { activity.hero!!.state.text == "Entrada" })
        // With the stub stopped, the reset must fail with the connection error in a toast and
        // leave the one feed entry in place.
        stub.stop()
        click(activity.window.decorView, "Reiniciar")
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast()?.contains("Connection refused") == true })
        assertEquals(1, activity.feedViews().size)
        stub.start()
        click(activity.window.decorView, "Reiniciar")
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "Día reiniciado" })
        assertTrue(activity.feedViews().isEmpty())
        swipe(activity, "0004521873")
        // Entrada again for a card already marked shows the stub's records were cleared along with
        // the feed.
        assertTrue("el día del servidor empieza de nuevo", waitFor { activity.hero!!.state.text == "Entrada" })
    }

    @Test
    fun lockTaskStartsAndOnlyThePinEndsIt() {
        val activity = Kiosk.loggedIn().get()
        val am = activity.getSystemService(ActivityManager::class.java)!!
        click(activity.window.decorView, "Bloquear")
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.lockTaskModeState)
        click(activity.window.decorView, "Desbloquear")
        pin("9999")
        // A wrong PIN must not leave lock task mode.
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.lockTaskModeState)
        pin("1234")
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.lockTaskModeState)
    }

    @Test
    fun brightnessHasAFloorAndIsKept() {
        val activity = Kiosk.loggedIn().get()
        click(activity.window.decorView, "Ajustes")
        pin("1234")
        val bar = views(dialog()).filterIsInstance<SeekBar>().single()
        // Progress 1 with fromUser true is raised to a floor of 0.05 window brightness.
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, 1, true)
        assertEquals(0.05f, activity.window.attributes.screenBrightness)
        // A change with fromUser false is ignored, so brightness stays at 0.05.
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, 40, false)
        assertEquals(0.05f, activity.window.attributes.screenBrightness)
        // A freshly launched activity reads back 0.05, so the value is stored beyond this window.
        assertEquals(0.05f, Kiosk.launch().get().window.attributes.screenBrightness)
    }
}
