/*
 * Checks login and roster loading through the screen: both backends, a login kept for the next
 * start, refused and unreachable logins, an unrenewable session and a failed roster sync.
 * stub.received lists the requests the stub got as method and path.
 */
package info.belbero.kiosk

import info.belbero.kiosk.Kiosk.byText
import info.belbero.kiosk.Kiosk.click
import info.belbero.kiosk.Kiosk.launch
import info.belbero.kiosk.Kiosk.login
import info.belbero.kiosk.Kiosk.stub
import info.belbero.kiosk.Kiosk.texts
import info.belbero.kiosk.Kiosk.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Ingreso y padrón, por la pantalla y contra el stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Before fun setUp() = Kiosk.reset()
    @After fun tearDown() = Kiosk.reset()

    @Test
    fun koleLoginOpensKioskWithSchoolAndCounts() {
        val activity = Kiosk.loggedIn().get()
        assertTrue(waitFor { "I.E. San Martín de Porres" in texts(activity.window.decorView) })
        assertTrue("Rosa Quispe" in texts(activity.window.decorView))
        // The local store must find the card read without its leading zeros.
        assertEquals("Ana Pérez Rojas", LocalStore(activity).student("4521873")?.name)
    }

    @Test
    fun ownServerLoginIsBrandedAndKeptForTheNextStart() {
        val first = Kiosk.loggedIn(own = true)
        assertTrue("GET /kiosko/v1/info" in stub.received && "GET /kiosko/v1/padron" in stub.received)
        first.pause().stop().destroy()
        val again = launch().get()
        // The saved session must make the next launch open the kiosk without the form.
        assertNotNull("con sesión abre el kiosko directamente", again.hero)
        assertTrue(waitFor { "6 estudiantes · 5 tarjetas" in texts(again.window.decorView) })
    }

    @Test
    fun refusedLoginShowsTheMessageAndEmptyFieldsSendNothing() {
        val activity = launch().get()
        val root = activity.window.decorView
        click(root, "Ingresar")
        assertEquals("Ingrese el usuario y la contraseña.", byText(root, "Ingrese").text)
        // Empty fields stop the login before any request reaches the stub.
        assertTrue(stub.received.isEmpty())
        login(activity, "auxiliar", "otra")
        assertTrue(waitFor { "Usuario o contraseña incorrectos" in texts(root) })
        assertNull(activity.hero)
        stub.stop()
        // With the stub down, the own-server login must report no connection instead of refused
        // credentials.
        login(activity, "auxiliar", "kiosko2026", stub.url + "/")
        assertTrue(waitFor { texts(root).any { it.startsWith("Sin conexión con el servidor") } })
    }

    @Test
    fun unmendableUnauthorizedReturnsToLogin() {
        Kiosk.loggedIn().pause().stop().destroy()
        // Both tokens replaced by one the stub rejects, so renewal fails too at the next launch.
        SessionVault(RuntimeEnvironment.getApplication()).save("vencido", "vencido")
        val activity = launch().get()
        assertTrue(waitFor { "La sesión venció. Vuelva a ingresar." in texts(activity.window.decorView) })
        assertNull(activity.hero)
    }

    @Test
    fun failedRosterKeepsTheOneItHad() {
        val activity = Kiosk.loggedIn().get()
        stub.rosterShape = "otra"
        click(activity.window.decorView, "Sincronizar")
        // Two roster requests: the one from login and the one from Sincronizar, whose unreadable
        // shape fails.
        assertTrue(waitFor { stub.received.count { it == "GET /api/v1/aula/withAlumnos" } == 2 })
        waitFor(1) { false }
        // After the failed sync the counts still show the roster loaded at login.
        assertTrue("6 estudiantes · 5 tarjetas" in texts(activity.window.decorView))
    }
}
