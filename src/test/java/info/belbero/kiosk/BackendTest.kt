/*
 * Calls KoleApi and StandardApi directly against the stub, with no activity, checking how each
 * parses rosters, marks, branding and voice and how it handles sessions. Both helpers log in and
 * save the returned tokens into the same SessionVault the APIs read, so every later call runs with
 * that session.
 */
package info.belbero.kiosk

import info.belbero.kiosk.Kiosk.stub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Las reglas de KoleApi y StandardApi contra el stand-in. */
@RunWith(RobolectricTestRunner::class)
class BackendTest {
    /**
     * Built on the application context, the same preferences the APIs are given.
     */
    private val vault = SessionVault(RuntimeEnvironment.getApplication())

    @Before fun setUp() = Kiosk.reset()
    @After fun tearDown() = Kiosk.reset()

    private fun kole() = KoleApi(vault).also { api -> api.login("auxiliar", "kiosko2026").let { vault.save(it.access, it.refresh) } }

    private fun standard() = StandardApi(stub.url + "/", vault).also { api -> api.login("auxiliar", "kiosko2026").let { vault.save(it.access, it.refresh) } }

    @Test
    fun koleRosterInEveryShapeWithStaff() {
        val api = kole()
        // Each of the three roster shapes the stub can send must parse to the same six people,
        // with staff last.
        for (shape in listOf("data", "aulas", "array")) {
            stub.rosterShape = shape
            val people = api.downloadPeople()
            assertEquals(6, people.size)
            val ana = people.first { it.card == "0004521873" }
            assertEquals(Student("0004521873", "Ana Pérez Rojas", "Primaria · 3.º · A", "${stub.url}/media/foto/alumno-101.png", "70112233"), ana)
            assertEquals("alumno:103", people.first { it.name.startsWith("Lucía") }.key)
            assertEquals(Student("0099887766", "Carlos Mendoza Ríos", "Personal", "${stub.url}/media/foto/personal-7.png", "40111222", "personal:7"), people.last())
        }
    }

    @Test
    fun koleRenewsAnExpiredSessionAndRepeats() {
        // With tokenSeconds 0 the login hands out an access token that is already expired.
        stub.tokenSeconds = 0
        val api = kole()
        val expired = vault.access()
        stub.tokenSeconds = 3600
        // downloadPeople must renew the session and repeat the request, leaving a new access token
        // in the vault.
        assertEquals(6, api.downloadPeople().size)
        assertNotEquals(expired, vault.access())
        stub.tokenSeconds = 0
        vault.save("vencido", vault.refresh())
        // A renewal that yields another expired token must end in ApiException with status 401
        // instead of further retries.
        assertEquals("renovada y aún rechazada: un solo reintento", 401, (runCatching { api.kioskConfig() }.exceptionOrNull() as ApiException).status)
    }

    @Test
    fun koleMarksInJsonAndBareForms() {
        val api = kole()
        val now = java.time.Instant.now().toString()
        val first = api.mark("0004521873", now, "k1")
        assertEquals(listOf("1", "Ana", "Pérez", "${stub.url}/media/foto/alumno-101.png"), listOf(first.code, first.firstName, first.lastName, first.photo))
        // Repeating idempotency key k1 must return an equal result, while a new key for the same
        // card within the wait gets code 3.
        assertEquals("la misma clave responde la misma marca", first, api.mark("0004521873", now, "k1"))
        assertEquals(listOf("3", "ESPERA"), api.mark("0004521873", now, "k2").let { listOf(it.code, it.result) })
        // With bareMarks set, the parsed result must equal a MarkResult built from the code and
        // message alone.
        stub.bareMarks = true
        assertEquals(MarkResult("2", "Tarjeta no registrada"), api.mark("12", now, "k3"))
        assertEquals(MarkResult("3", "Espera mínima para la siguiente marca"), api.mark("0004521873", now, "k4"))
    }

    @Test
    fun standardRosterMarksBrandingAndVoice() {
        val api = standard()
        val people = api.downloadPeople()
        assertEquals(6, people.size)
        // The student without a card parses with an empty card string but keeps an alumno key.
        assertEquals(Student("", "Lucía Mariátegui Soto", "Primaria · 3.º · A", "${stub.url}/media/foto/alumno-103.png", "70778899", "alumno:103"), people[2])
        assertEquals("personal:7", people.last().key)
        assertEquals(Branding("I.E. San Martín de Porres", "${stub.url}/media/logo.png", "#1565C0"), api.info())
        val mark = api.mark("3F2A9C11", java.time.Instant.now().toString(), "s1")
        assertEquals(listOf("1", "José Núñez", "Primaria · 3.º · A"), listOf(mark.code, mark.lastName, mark.room))
        assertEquals(listOf("2", "NO_REGISTRADA"), api.mark("777", java.time.Instant.now().toString(), "s2").let { listOf(it.code, it.result) })
        assertEquals("${stub.url}/media/tts/0.wav", api.tts("Hola"))
        vault.clear()
        // With the vault cleared, kioskConfig must fail with ApiException 401.
        assertEquals(401, runCatching { api.kioskConfig() }.exceptionOrNull().let { (it as ApiException).status })
        // A wrong password makes login throw, so getOrNull gives null.
        assertNull(runCatching { StandardApi(stub.url, vault).login("auxiliar", "no") }.getOrNull())
    }
}
