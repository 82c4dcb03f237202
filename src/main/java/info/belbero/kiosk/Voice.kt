package info.belbero.kiosk

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.io.FileFilter
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Capa de voz del kiosco:
 *  - caché de clips mp3 por texto (clave = hash sha256),
 *  - precarga de frases conocidas,
 *  - síntesis en el backend en segundo plano, con timeouts cortos,
 *  - nunca se espera el audio en el hilo principal,
 *  - cola con prioridades: una frase prioritaria corta la reproducción normal,
 *  - toggle de voz persistido (afecta solo a la reproducción).
 */
class Voice(
    context: Context,
    private val api: KioskBackend,
    private val isOnline: () -> Boolean,
) {
    private val dir = File(context.filesDir, "voz").apply { mkdirs() }
    private val prefs = context.getSharedPreferences("voz", Context.MODE_PRIVATE)
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    /** Toggle persistido: al apagarlo vacía la cola y detiene la reproducción. */
    var enabled: Boolean = prefs.getBoolean("activa", true)
        set(value) {
            field = value
            prefs.edit().putBoolean("activa", value).apply()
            // The queue and player are only touched on the main thread, so the setter posts this
            // instead of running it directly.
            if (!value) main.post { queue.clear(); stop() }
            Diagnostics.log("voz", JSONObject().put("activa", value))
        }

    private val queue = ArrayDeque<Pair<File, Boolean>>() // clip + es prioridad
    private var player: MediaPlayer? = null               // solo main thread
    private var playingPriority = false

    /** Precarga en caché, en secuencia, las frases que aún no tienen clip. */
    fun prefetch(phrases: List<String>) {
        worker.execute {
            if (!isOnline()) return@execute
            for (p in phrases) {
                val f = File(dir, "${key(p)}.mp3")
                // Failures are ignored for each phrase, so one bad phrase does not stop the rest.
                if (!f.exists()) try { fromServer(p, f) } catch (e: Exception) { }
            }
        }
    }

    /** ¿Hay clip en caché para esta frase? */
    fun isCached(text: String): Boolean =
        File(dir, "${key(text)}.mp3").let { it.exists() && it.length() > 0 }

    /**
     * Encola la frase y vuelve al instante: el clip se resuelve en el worker
     * (caché o backend) y se reproduce en el hilo principal.
     */
    fun say(text: String, priority: Boolean, local: Boolean = false) {
        if (!enabled || text.isBlank()) return
        worker.execute {
            val f = try { fetch(text, local) } catch (e: Exception) {
                Diagnostics.log("voz_error", JSONObject().put("error", e.javaClass.simpleName).put("texto", text))
                null
            }
            if (f == null) return@execute // sin clip: no se reproduce nada
            // enabled is checked again here because voice may have been switched off while the
            // worker was fetching.
            main.post { if (enabled) enqueue(f, priority) }
        }
    }

    private fun key(text: String): String {
        val d = MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
        return d.joinToString("") { "%02x".format(it) }          // clave = sha256 en hex
    }

    /** Resolución del clip: caché → backend si no es local y hay red. */
    private fun fetch(text: String, local: Boolean): File? {
        val k = key(text)
        // A zero-length file counts as a cache miss and is fetched again.
        File(dir, "$k.mp3").let { if (it.exists() && it.length() > 0) return it }
        if (!local && isOnline()) {
            try { return fromServer(text, File(dir, "$k.mp3")) }
            catch (e: Exception) { Diagnostics.log("voz_servidor_error", JSONObject().put("error", e.javaClass.simpleName)) }
        }
        return null
    }

    /** Síntesis en el backend, descarga atómica a caché. */
    private fun fromServer(text: String, target: File): File? {
        val url = api.tts(text) ?: return null
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 4000
            readTimeout = 8000                                   // falla rápido
        }
        return try {
            if (conn.responseCode !in 200..299) return null
            // A partial download stays under .tmp, so fetch(), isCached() and trim() never see it
            // as a clip.
            val tmp = File(dir, "${target.name}.tmp")
            conn.inputStream.use { input -> FileOutputStream(tmp).use { input.copyTo(it) } }
            if (tmp.length() == 0L) { tmp.delete(); return null }
            tmp.renameTo(target)
            target.also { trim() }
        } finally {
            conn.disconnect()
        }
    }

    private fun trim() { // mantiene la caché en 500 clips como máximo, borra los más viejos
        val files = dir.listFiles(FileFilter { f -> f.name.endsWith(".mp3") }) ?: return
        if (files.size <= 500) return
        // For example, 503 clips means the 3 least recently touched are deleted.
        files.sortedBy { it.lastModified() }.take(files.size - 500).forEach { it.delete() }
    }

    private fun enqueue(file: File, priority: Boolean) {
        val busy = player != null
        when {
            priority -> if (busy && !playingPriority) {       // una prioridad corta lo normal
                // Queued priority clips keep their order, and the new priority clip is added after
                // them.
                stop(); queue.removeAll { !it.second }        // corta lo normal, conserva prioridades
            }
            else -> when {
                // A normal phrase that arrives during a priority clip is dropped, not queued.
                busy && playingPriority -> return             // no interrumpe prioridades
                busy -> { stop(); queue.clear() }             // normal no acumula demoras
            }
        }
        queue.addLast(file to priority)
        // Touching the clip makes trim(), which deletes by oldest lastModified, keep recently
        // played phrases.
        file.setLastModified(System.currentTimeMillis())
        playNext()
    }

    /** main thread. Cola larga → acelera para vaciarla. */
    private fun playNext() {
        // Only one clip plays at a time; finish() and stop() clear player so the next clip can
        // start.
        if (player != null) return
        val (file, priority) = queue.removeFirstOrNull() ?: return
        val mp = MediaPlayer()
        try {
            mp.setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build())
            mp.setDataSource(file.absolutePath)
            mp.prepare()
            // velocidad según cola: 1.0x normal · 1.1x algo acumulado · 1.25x se están amontonando
            val spd = when { queue.size <= 2 -> 1.0f; queue.size <= 5 -> 1.1f; else -> 1.25f }
            if (spd != 1.0f) try { mp.playbackParams = mp.playbackParams.setSpeed(spd) } catch (e: Exception) { /* el dispositivo no acelera: sigue normal */ }
            mp.setOnCompletionListener(::finish)
            // Returning true marks the error as handled, so the completion listener does not also
            // call finish() for the same clip.
            mp.setOnErrorListener { p, _, _ -> finish(p); true } // el error cierra el clip y sigue
            player = mp
            playingPriority = priority
            mp.start()
        } catch (e: Exception) {
            Log.w("KoleVoz", "play_error", e)
            try { mp.release() } catch (e: Exception) { }
            player = null
            // Each failure has already removed its entry, so this recursion ends when the queue is
            // empty.
            playNext()                                         // saltar al siguiente
        }
    }

    private fun finish(mp: MediaPlayer) {
        try { mp.release() } catch (e: Exception) { /* ya liberado */ }
        // Clears state only if mp is still the current player, so a late callback from an older
        // player cannot wipe out a newer one.
        if (player === mp) { player = null; playingPriority = false }
        playNext()
    }

    private fun stop() {
        player?.let {
            try { it.stop() } catch (e: Exception) { }
            try { it.release() } catch (e: Exception) { }
        }
        player = null
        playingPriority = false
    }

    /** Libera el reproductor y apaga el hilo. */
    fun release() {
        main.post { queue.clear(); stop() }
        // This interrupts pending fetches. The posted cleanup still runs on the main thread.
        worker.shutdownNow()
    }
}
