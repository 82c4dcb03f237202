/*
 * Keeps a kiosk's local SQLite state: a student roster looked up by card code or search text, a
 * queue of scans awaiting upload, and a short feed of recent scans. Roster reads go through an
 * in-memory index built on first use, which replaceStudents discards so the next lookup reloads
 * from the table. recordScan writes a queue row and a feed row in one transaction, and pending,
 * incrementAttempt and removePending then work that queue. New installs get the schema from
 * onCreate, and older databases are brought up to version 4 by onUpgrade.
 */
package info.belbero.kiosk

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.text.Normalizer
import java.time.Instant
import java.util.Locale

class LocalStore(context: Context) : SQLiteOpenHelper(context, "kole_kiosk.db", null, 4) {
    /**
     * Cached normalized roster; null until index() builds it, and reset to null by
     * replaceStudents. Volatile makes a rebuilt list visible across threads.
     */
    @Volatile
    private var roster: List<Indexed>? = null
    /**
     * Maps a cleaned card code to a student; refreshed only inside index(), so readers call
     * index() first.
     */
    @Volatile
    private var byCode: Map<String, Student> = emptyMap()

    /**
     * Write-ahead logging lets reads proceed while a write is open; synchronous=NORMAL issues
     * fewer disk syncs per commit than FULL.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        db.enableWriteAheadLogging()
        db.execSQL("PRAGMA synchronous=NORMAL")
    }

    /**
     * enqueue and addFeed use the same writableDatabase connection, so both rows commit together
     * or neither does.
     */
    fun recordScan(scan: PendingScan, item: FeedItem) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            enqueue(scan)
            addFeed(item)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        createStudents(db)
        db.execSQL("CREATE TABLE pending(id TEXT PRIMARY KEY, card TEXT NOT NULL, captured_at TEXT NOT NULL, attempts INTEGER NOT NULL DEFAULT 0)")
        db.execSQL("CREATE TABLE feed(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, room TEXT NOT NULL, at TEXT NOT NULL, state TEXT NOT NULL, photo TEXT NOT NULL, scan_id TEXT)")
    }

    private fun createStudents(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE students(student_key TEXT PRIMARY KEY, card TEXT NOT NULL, name TEXT NOT NULL, room TEXT NOT NULL, photo TEXT NOT NULL, refreshed_at TEXT NOT NULL, document TEXT NOT NULL DEFAULT '')")
        db.execSQL("CREATE INDEX students_card ON students(card)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE feed ADD COLUMN scan_id TEXT")
            // Old feed rows have no scan_id; pending placeholders are dropped only when the queue
            // is empty, since no queued scan is left to resolve them.
            db.delete("feed", "state='PENDING' AND scan_id IS NULL AND NOT EXISTS (SELECT 1 FROM pending)", null)
        }
        if (oldVersion < 4) {
            // Rebuild the students table keyed by student_key; the document column only exists from version 3 on
            db.execSQL("ALTER TABLE students RENAME TO students_old")
            createStudents(db)
            // lower(card) becomes the key, so cards differing only in case collapse: "AB12" and
            // "ab12" both become "ab12", and INSERT OR REPLACE keeps the row copied last.
            db.execSQL("INSERT OR REPLACE INTO students(student_key,card,name,room,photo,refreshed_at,document) SELECT lower(card),card,name,room,photo,refreshed_at,${if (oldVersion >= 3) "document" else "''"} FROM students_old")
            db.execSQL("DROP TABLE students_old")
        }
    }

    fun replaceStudents(rows: List<Student>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Full replacement; rows sharing a key keep the later one because of CONFLICT_REPLACE.
            db.delete("students", null, null)
            val now = Instant.now().toString()
            rows.forEach { db.insertWithOnConflict("students", null, ContentValues().apply { put("student_key", it.key);put("card", it.card);put("name", it.name);put("room", it.room);put("photo", it.photo);put("refreshed_at", now);put("document", it.document) }, SQLiteDatabase.CONFLICT_REPLACE) }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // Cleared after the commit so the next index() reloads the new rows.
        roster = null
    }

    private class Indexed(
        val student: Student,
        val name: String,
        val document: String,
        val card: String,
    )

    /**
     * Normalizes name, document and card once per load so searches compare against prepared
     * strings. Query column order matches Student's constructor: card, name, room, photo,
     * document, key.
     */
    private fun index(): List<Indexed> {
        roster?.let { return it }
        val students = readableDatabase.rawQuery(
            "SELECT card,name,room,photo,document,student_key FROM students",
            null
        ).use { c -> buildList { while (c.moveToNext()) add(Student(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5))) } }
        val indexed = students.map { Indexed(it, it.name.normalizeSearch(), it.document.normalizeSearch(), it.card.normalizeSearch()) }
        val codes = HashMap<String, Student>(students.size * 2)
        /**
         * Blank cards are skipped; putIfAbsent keeps the first student per cleaned code, so a
         * later duplicate is never returned by student().
         */
        students.forEach { student ->
            if (student.card.isNotBlank()) codes.putIfAbsent(CardCodes.clean(student.card), student)
        }
        byCode = codes
        roster = indexed
        return indexed
    }

    fun student(rawCode: String): Student? {
        index()
        // Tries each candidate form in order and returns the first that maps to a student.
        return CardCodes.candidates(rawCode).firstNotNullOfOrNull { byCode[it] }
    }

    fun searchStudents(query: String, limit: Int = 6): List<Student> {
        val needle = query.normalizeSearch()
        if (needle.isBlank()) return emptyList()
        // Splitting on single spaces leaves empty pieces for repeated spaces; the filter drops
        // them.
        val words = needle.split(' ').filter(String::isNotBlank)
        return index()
            .asSequence()
            .filter { student ->
                student.name.containsAllWords(words) || student.document.contains(needle) || student.card.contains(needle)
            }
            .sortedWith(compareBy<Indexed> { student ->
                when {
                    // Ranks by where the whole query matches: for "mar", name "maria lopez" ranks
                    // 0, while "ana mar" matches by words but ranks 3. Ties sort by normalized
                    // name.
                    student.name.startsWith(needle) -> 0
                    student.document.startsWith(needle) -> 1
                    student.card.startsWith(needle) -> 2
                    // Matching students without a card sink below every other match.
                    student.student.card.isBlank() -> 4
                    else -> 3
                }
            }.thenBy { it.name })
            .take(limit)
            .map { it.student }
            .toList()
    }

    // Trimmed, accent-free, lower-case form used for matching
    private fun String.normalizeSearch(): String =
        Normalizer.normalize(trim(), Normalizer.Form.NFD)
            .replace("\\p{Mn}+".toRegex(), "")
            .lowercase(Locale.ROOT)

    /**
     * Each word is a plain substring check in any order; words is never empty here because blank
     * queries return early.
     */
    private fun String.containsAllWords(words: List<String>): Boolean = words.all { contains(it) }

    fun studentCount(): Int = index().size
    /**
     * Counts students, not distinct codes, so it can exceed the number of entries in byCode.
     */
    fun cardCount(): Int = index().count { it.student.card.isNotBlank() }

    /**
     * CONFLICT_IGNORE leaves an existing row with the same id untouched, including its attempts
     * count.
     */
    fun enqueue(scan: PendingScan) {
        writableDatabase.insertWithOnConflict("pending", null, ContentValues().apply {
            put("id", scan.id)
            put("card", scan.card)
            put("captured_at", scan.capturedAt)
        }, SQLiteDatabase.CONFLICT_IGNORE)
    }

    /**
     * rowid order returns the oldest queued scans first.
     */
    fun pending(limit: Int = 40): List<PendingScan> =
        readableDatabase.rawQuery(
            "SELECT id,card,captured_at FROM pending ORDER BY rowid LIMIT ?",
            arrayOf(limit.toString())
        ).use { c ->
            buildList { while (c.moveToNext()) add(PendingScan(c.getString(0), c.getString(1), c.getString(2))) }
        }

    fun pendingCount(): Int = readableDatabase.rawQuery("SELECT COUNT(*) FROM pending", null)
        .use { it.moveToFirst(); it.getInt(0) }

    /**
     * Feed and queue are emptied in one transaction; the roster stays.
     */
    fun clearDay() {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete("feed", null, null)
            db.delete("pending", null, null)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun removePending(id: String) {
        writableDatabase.delete("pending", "id=?", arrayOf(id))
        if (pendingCount() == 0) {
            // Once the queue is empty, feed rows still PENDING with no scan_id are removed; rows
            // carrying a scan_id remain.
            writableDatabase.delete("feed", "state='PENDING' AND scan_id IS NULL", null)
        }
    }

    fun incrementAttempt(id: String) {
        writableDatabase.execSQL("UPDATE pending SET attempts=attempts+1 WHERE id=?", arrayOf(id))
    }

    /**
     * A scanId replaces that scan's earlier feed row. The trim's OFFSET 60 picks the 61st newest
     * id; with 60 or fewer rows it yields NULL and nothing is deleted.
     */
    fun addFeed(item: FeedItem) {
        item.scanId?.let { writableDatabase.delete("feed", "scan_id=?", arrayOf(it)) }
        writableDatabase.insert("feed", null, ContentValues().apply {
            put("name", item.name)
            put("room", item.room)
            put("at", item.at)
            put("state", item.state)
            put("photo", item.photo)
            put("scan_id", item.scanId)
        })
        // Keep only the 60 newest feed rows
        writableDatabase.execSQL("DELETE FROM feed WHERE id <= (SELECT id FROM feed ORDER BY id DESC LIMIT 1 OFFSET 60)")
    }

    /**
     * Newest first, since ids only grow.
     */
    fun feed(limit: Int = 8): List<FeedItem> =
        readableDatabase.rawQuery(
            "SELECT name,room,at,state,photo,scan_id FROM feed ORDER BY id DESC LIMIT ?",
            arrayOf(limit.toString())
        ).use { c ->
            buildList {
                // Column order matches FeedItem's constructor: name, room, at, state, photo,
                // scanId.
                while (c.moveToNext()) add(FeedItem(
                    c.getString(0),
                    c.getString(1),
                    c.getString(2),
                    c.getString(3),
                    c.getString(4),
                    c.getString(5)
                ))
            }
        }
}
