/*
 * Follows a card read from key events to the screen and the stub: the hero first shows the person
 * as pending, then the answer, and the feed keeps a row per read. Offline reads wait in a queue
 * that survives a restart, and spoken phrases land in stub.spoken.
 */
package info.belbero.kiosk

import info.belbero.kiosk.Kiosk.stub
import info.belbero.kiosk.Kiosk.swipe
import info.belbero.kiosk.Kiosk.texts
import info.belbero.kiosk.Kiosk.waitFor
import android.os.Looper
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.time.LocalTime

/** Lectura, cola, hero y feed, voz. */
@RunWith(RobolectricTestRunner::class)
class MarkTest {
    @Before fun setUp() { Kiosk.reset(); stub.lateAfter = LocalTime.MAX }
    @After fun tearDown() = Kiosk.reset()

    @Test
    fun knownCardGoesFromHeroToFeedAndIsSpoken() {
        val activity = Kiosk.loggedIn().get()
        // The code without leading zeros must still find the student.
        swipe(activity, "4521873")
        val hero = activity.hero!!
        // Before any answer the hero already shows the local name with state Pendiente.
        assertEquals(listOf("Ana Pérez Rojas", "Pendiente"), listOf(hero.name.text, hero.state.text))
        assertTrue(waitFor { hero.state.text == "Entrada" })
        assertTrue(waitFor { "Asistencia registrada, Ana Pérez" in stub.spoken })
        swipe(activity, "0004521873")
        // A second read of the same card right away gets the minimum-wait message.
        assertTrue(waitFor { hero.message.text == "Espera mínima para la siguiente marca" })
        assertTrue(waitFor { "Espera mínima para la siguiente marca, Ana Pérez" in stub.spoken })
        // Advancing the main looper clock eight seconds must bring the hero back to its idle view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
        assertEquals(View.VISIBLE, hero.idle.visibility)
        // The first text of each feed row is the name; both reads are listed.
        assertEquals(listOf("Ana Pérez Rojas", "Ana Pérez Rojas"), activity.feedViews().values.map { (it as android.view.ViewGroup).let(Kiosk::texts)[0] })
        assertTrue(texts(activity.window.decorView).containsAll(listOf("Entrada", "Espera")))
    }

    @Test
    fun unknownCardIsRefusedAndNamedAsSuch() {
        val activity = Kiosk.loggedIn(own = true).get()
        swipe(activity, "99 999")
        val hero = activity.hero!!
        assertEquals("Tarjeta por validar", hero.name.text)
        // An unknown card shows a provisional name until the answer renames it.
        assertTrue(waitFor { hero.name.text == "Tarjeta no validada" })
        assertEquals("No registrada", hero.state.text)
        assertTrue(waitFor { "Tarjeta no registrada" in stub.spoken })
    }

    @Test
    fun offlineScanWaitsInTheQueueAcrossARestart() {
        val first = Kiosk.loggedIn()
        stub.stop()
        swipe(first.get(), "0012345678")
        // The queued read shows as a count on the sync button.
        assertTrue(waitFor { texts(first.get().window.decorView).contains("Sincronizar (1)") })
        first.pause().stop().destroy()
        stub.start()
        val activity = Kiosk.launch().get()
        // After a restart with the stub up, the queued read goes out and its result shows.
        assertTrue(waitFor { texts(activity.window.decorView).contains("Sincronizar") && "Entrada" in texts(activity.window.decorView) })
        assertTrue("Mariana Torres Vega" in texts(activity.window.decorView))
    }

    @Test
    fun voiceCachesPhrasesOnlyWhenOnline() {
        val app = RuntimeEnvironment.getApplication()
        val api = KoleApi(SessionVault(app)).also { api -> api.login("auxiliar", "kiosko2026").let { SessionVault(app).save(it.access, it.refresh) } }
        // A voice whose online check returns false must request nothing, so the later count stays
        // at one.
        Voice(app, api) { false }.prefetch(listOf("Buenos días"))
        val voice = Voice(app, api) { true }
        assertFalse(waitFor(1) { voice.isCached("Buenos días") })
        voice.prefetch(listOf("Buenos días"))
        assertTrue(waitFor { voice.isCached("Buenos días") })
        assertEquals("sin conexión no se pidió", 1, stub.spoken.count { it == "Buenos días" })
    }
}
