/*
 * Robolectric tests of LocalStore's card lookup, name search, scan queue with feed, and schema
 * upgrade, run against the application context. roster() seeds three students, one of them without
 * a card. The upgrade test writes an old database file itself before LocalStore opens it.
 */
package info.belbero.kiosk

import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Las reglas de LocalStore: búsqueda por tarjeta y por nombre, cola, feed y esquema. */
@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The third student has an empty card, so cardCount leaves it out.
     */
    private fun roster() = LocalStore(app).apply {
        replaceStudents(listOf(
            Student("0004521873", "Ana López", "3.º A", "", "70112233"),
            Student("3F2A9C11", "Mariana Núñez", "2.º B", "", "71223344"),
            Student("", "Ana Beltrán", "1.º A", "", "72000000", "alumno:9"),
        ))
    }

    @Test
    fun findsACardByAnyFormOfItsCode() {
        val store = roster()
        // Leading zeros are ignored on lookup.
        assertEquals("Ana López", store.student("4521873")?.name)
        assertEquals("Mariana Núñez", store.student("3f2a-9c11")?.name)
        // 0x3F2A9C11 is 1059757073, so the decimal form finds the same card.
        assertEquals("Mariana Núñez", store.student("1059757073")?.name)
        assertNull(store.student("999"))
        assertEquals(listOf(3, 2), listOf(store.studentCount(), store.cardCount()))
    }

    @Test
    fun searchRanksNamePrefixFirstAndCardlessLast() {
        val store = roster()
        // Mariana matches because ana occurs inside the name.
        assertEquals(listOf("Ana López", "Mariana Núñez", "Ana Beltrán").sorted(), store.searchStudents("ana").map { it.name }.sorted())
        // Names starting with Ana come before Mariana, and the cardless Beltrán still comes before
        // López.
        assertEquals(listOf("Ana Beltrán", "Ana López", "Mariana Núñez"), store.searchStudents("ana").map { it.name })
        // Case and accents are ignored.
        assertEquals(listOf("Mariana Núñez"), store.searchStudents("NUNEZ").map { it.name })
        // Digits match the fifth Student value, 72000000.
        assertEquals(listOf("Ana Beltrán"), store.searchStudents("7200").map { it.name })
        assertEquals(emptyList<Student>(), store.searchStudents("  "))
    }

    @Test
    fun queueAndFeedKeepTheirLimits() {
        val store = LocalStore(app)
        store.recordScan(PendingScan("a", "1", "t1"), FeedItem("Ana", "", "t1", "PENDING", "", "a"))
        store.recordScan(PendingScan("b", "2", "t2"), FeedItem("Beto", "", "t2", "PENDING", "", "b"))
        store.addFeed(FeedItem("viejo", "", "t0", "PENDING", ""))
        assertEquals(listOf("a", "b"), store.pending().map { it.id })
        store.addFeed(FeedItem("Ana", "", "t1", "ENTRADA", "", "a"))
        store.removePending("a")
        // The feed is newest first and Ana appears once. After her ENTRADA row and
        // removePending("a"), the PENDING row for scan a is gone.
        assertEquals(listOf("Ana", "viejo", "Beto"), store.feed().map { it.name })
        store.removePending("b")
        // Once the queue is empty, viejo goes because it is a PENDING row with no scan id. Beto
        // stays.
        assertEquals("sin cola se van los PENDING sin scan", listOf("Ana", "Beto"), store.feed().map { it.name })
        repeat(70) { store.addFeed(FeedItem("n$it", "", "t", "ENTRADA", "")) }
        // 72 rows were added, but only 60 come back.
        assertEquals(60, store.feed(100).size)
        assertEquals("n69", store.feed(1).single().name)
    }

    @Test
    fun upgradesAVersionOneDatabase() {
        // The file is written by hand with version 1, so opening LocalStore runs its upgrade.
        app.getDatabasePath("kole_kiosk.db").apply { parentFile?.mkdirs() }.let { file ->
            SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
                db.execSQL("CREATE TABLE students(card TEXT PRIMARY KEY, name TEXT NOT NULL, room TEXT NOT NULL, photo TEXT NOT NULL, refreshed_at TEXT NOT NULL)")
                db.execSQL("CREATE TABLE pending(id TEXT PRIMARY KEY, card TEXT NOT NULL, captured_at TEXT NOT NULL, attempts INTEGER NOT NULL DEFAULT 0)")
                db.execSQL("CREATE TABLE feed(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, room TEXT NOT NULL, at TEXT NOT NULL, state TEXT NOT NULL, photo TEXT NOT NULL)")
                db.execSQL("INSERT INTO students VALUES('ab12','Ana','1A','',''),('AB12','Ana B','1A','','')")
                db.execSQL("INSERT INTO feed(name,room,at,state,photo) VALUES('x','','t','PENDING',''),('y','','t','ENTRADA','')")
                db.version = 1
            }
        }
        val store = LocalStore(app)
        // ab12 and AB12 merge during the upgrade, and the later row, Ana B, wins.
        assertEquals(listOf(1, "Ana B"), listOf(store.studentCount(), store.student("ab12")?.name))
        // The upgrade drops the old PENDING feed row.
        assertEquals(listOf("y"), store.feed().map { it.name })
    }
}
