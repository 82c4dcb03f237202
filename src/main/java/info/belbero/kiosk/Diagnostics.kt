/*
 * Records kiosk events as JSON lines appended to a queue file in app storage, keeps recent
 * readable lines in memory, and sends the queued file to the backend in batches. start must run
 * first: it sets the context, backend and queue file, installs a crash handler, logs a startup
 * event and schedules uploads and state snapshots. snapshot and key both go through log, which
 * does nothing until start has run. Queued appends and uploads share one worker thread, so they
 * run one at a time and an upload's read-then-clear is not split by a queued append.
 */
package info.belbero.kiosk

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.BatteryManager
import android.os.Build
import android.os.Debug
import android.provider.Settings
import android.util.Log
import android.view.InputDevice
import android.view.KeyEvent
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.time.Instant
import java.time.LocalTime
import java.util.ArrayDeque
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Registrador de fallas y telemetría del kiosko. Guarda los eventos como
 * líneas JSON en un archivo de cola y los sube al backend por lotes.
 * Periódicamente registra el estado de batería y memoria, los dispositivos
 * de entrada y USB conectados; también registra teclas recibidas y deja un
 * crash handler que anota la causa del cierre.
 */
object Diagnostics {
    private const val TAG = "KoleDiag"
    /**
     * Size cap for the queue file, 2,097,152 bytes; the check happens before the append, so one
     * line can push the file past it, and the crash handler does not check it at all.
     */
    private const val MAX_QUEUE_BYTES = 2 * 1024 * 1024L

    private lateinit var app: Context
    private lateinit var queue: File
    private val worker = Executors.newSingleThreadScheduledExecutor()
    /**
     * Any thread can call log, so every access to this buffer synchronizes on it, and log keeps it
     * at 120 entries or fewer.
     */
    private val recent = ArrayDeque<String>() // últimas líneas legibles, la más reciente al final
    private var api: KioskBackend? = null
    private var deviceId = "sin-id"
    private var version = ""
    @Volatile private var started = false

    /**
     * Copies under the lock, then reverses the copy, so the caller gets the newest line first and
     * later logging cannot change the result.
     */
    fun recentLines(): List<String> = synchronized(recent) { recent.toList().asReversed() }

    fun start(context: Context, api: KioskBackend) {
        if (started) return
        started = true
        app = context.applicationContext
        this.api = api
        queue = File(app.filesDir, "diagnostico.jsonl")
        // A null ANDROID_ID falls back to the same "sin-id" default; longer ids are cut to 24
        // characters.
        deviceId = Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID)
            ?.take(24) ?: "sin-id"
        // A null versionName and any lookup failure both leave the version empty.
        version = try {
            app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: ""
        } catch (e: Exception) {
            ""
        }

        // Crash handler: escribir la causa directamente en la cola antes de morir.
        val default = Thread.getDefaultUncaughtExceptionHandler()
        // The crash line is written straight to the file on the crashing thread, because a task
        // queued on the worker might never run before the process ends; any error is swallowed so
        // the previous handler is still called and normal crash handling continues.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                val line = event(
                    "crash",
                    JSONObject()
                        .put("hilo", thread.name)
                        .put("error", Log.getStackTraceString(throwable).take(3000)),
                )
                queue.appendText(line + "\n")
            } catch (e: Exception) {
            }
            default?.uncaughtException(thread, throwable)
        }

        log("inicio", JSONObject().put("modelo", Build.MODEL).put("android", Build.VERSION.RELEASE))
        snapshot()
        // Fixed delay means the first upload runs after 15 s and the next 20 s after the previous
        // one finishes; snapshots follow every 60 s after the one taken right away.
        worker.scheduleWithFixedDelay({ upload() }, 15, 20, TimeUnit.SECONDS)
        worker.scheduleWithFixedDelay({ snapshot() }, 60, 60, TimeUnit.SECONDS)
    }

    fun log(type: String, data: JSONObject = JSONObject()) {
        if (!started) return
        val event = event(type, data)
        // Short form for logcat and the recent buffer, for example "10:15:30 estado {...}" with
        // the data cut to 220 characters, while the file gets the full event with its timestamp
        // taken now rather than at write time.
        val line = "${LocalTime.now().withNano(0)} $type ${data.toString().take(220)}"
        synchronized(recent) {
            recent.addLast(line)
            while (recent.size > 120) recent.removeFirst()
        }
        Log.i(TAG, line)
        worker.execute {
            try {
                // Once the file reaches the cap, new events are dropped silently, and write errors
                // are ignored too.
                if (queue.length() < MAX_QUEUE_BYTES) queue.appendText(event + "\n")
            } catch (e: Exception) {
            }
        }
    }

    fun key(event: KeyEvent, handled: String) {
        val device = event.device
        log(
            "tecla",
            JSONObject()
                .put("accion", if (event.action == KeyEvent.ACTION_DOWN) "abajo" else "arriba")
                .put("keyCode", KeyEvent.keyCodeToString(event.keyCode))
                .put("scanCode", event.scanCode)
                .put("caracter", if (event.unicodeChar > 0) String(Character.toChars(event.unicodeChar)) else "")
                .put("dispositivo", device?.name ?: "desconocido")
                .put("externo", device?.let { isExternal(it) } ?: false)
                .put("manejo", handled),
        )
    }

    fun inputDevices(): JSONArray {
        val result = JSONArray()
        for (id in InputDevice.getDeviceIds()) {
            // A device can disappear between listing its id and fetching it; those ids return null
            // and are skipped.
            val device = InputDevice.getDevice(id) ?: continue
            result.put(
                JSONObject()
                    .put("id", id)
                    .put("nombre", device.name)
                    .put("vendor", "%04x".format(device.vendorId))
                    .put("product", "%04x".format(device.productId))
                    .put("externo", isExternal(device))
                    .put("teclado", device.sources and InputDevice.SOURCE_KEYBOARD == InputDevice.SOURCE_KEYBOARD)
                    .put("tipoTeclado", device.keyboardType),
            )
        }
        return result
    }

    fun usbDevices(): JSONArray {
        val result = JSONArray()
        try {
            val manager = app.getSystemService(Context.USB_SERVICE) as UsbManager
            for (device in manager.deviceList.values) {
                result.put(describe(device))
            }
        } catch (e: Exception) {
            // Any failure, such as a missing USB service, adds one entry with the exception class
            // name, so snapshot still logs the rest.
            result.put(JSONObject().put("error", e.javaClass.simpleName))
        }
        return result
    }

    fun describe(device: UsbDevice): JSONObject {
        val interfaces = JSONArray()
        for (i in 0 until device.interfaceCount) {
            val itf = device.getInterface(i)
            interfaces.put(
                JSONObject()
                    .put("clase", itf.interfaceClass)
                    .put("subclase", itf.interfaceSubclass)
                    .put("protocolo", itf.interfaceProtocol)
                    .put("endpoints", itf.endpointCount),
            )
        }
        return JSONObject()
            .put("vendor", "%04x".format(device.vendorId))
            .put("product", "%04x".format(device.productId))
            .put("clase", device.deviceClass)
            .put("nombre", device.deviceName)
            .put("interfaces", interfaces)
    }

    fun isExternal(device: InputDevice): Boolean {
        // Virtual devices and devices lacking the full keyboard source never count; on Android
        // versions before 10, any nonzero vendor id is treated as external.
        if (device.isVirtual) return false
        if (device.sources and InputDevice.SOURCE_KEYBOARD != InputDevice.SOURCE_KEYBOARD) return false
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) device.isExternal
        else device.vendorId != 0
    }

    private fun snapshot() {
        try {
            // Passing a null receiver only returns the sticky battery intent without registering
            // anything; if it is null, org.json drops the bateria and enchufada keys.
            val battery = app.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            val bm = app.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            log(
                "estado",
                JSONObject()
                    .put("bateria", battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1))
                    .put("enchufada", battery?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0))
                    .put("tempC", (battery?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) ?: 0) / 10.0)
                    .put("corrienteMa", bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW) / 1000)
                    .put("pssMb", Debug.getPss() / 1024)
                    .put("entradas", inputDevices())
                    .put("usb", usbDevices()),
            )
        } catch (e: Exception) {
            Log.w(TAG, "snapshot", e)
        }
    }

    private fun upload() {
        val api = api ?: return
        if (!queue.exists() || queue.length() == 0L) return
        try {
            // Sends 400 lines per request, e.g. 900 lines go as 400, 400 and 100; the file is
            // cleared only after every chunk succeeds, so a failure on any chunk keeps every line,
            // and chunks already sent are sent again on the next run.
            val lines = queue.readLines().filter { it.isNotBlank() }
            for (chunk in lines.chunked(400)) {
                val events = JSONArray()
                // A damaged line (e.g. the process died mid-append) is skipped, not sent.
                for (line in chunk) try { events.put(JSONObject(line)) } catch (e: JSONException) { }
                api.uploadDiagnostics(
                    JSONObject()
                        .put("dispositivo", deviceId)
                        .put("version", version)
                        .put("eventos", events),
                )
            }
            queue.writeText("")
        } catch (e: Exception) {
            // The status is printed only for ApiException and shows as null for other exceptions.
            Log.w(TAG, "upload_failed ${e.javaClass.simpleName} ${(e as? ApiException)?.status}")
        }
    }

    fun uploadNow() {
        if (!started) return
        // Runs on the worker after any appends already queued, so those events are included.
        worker.execute { upload() }
    }

    /**
     * Builds the stored event with an ISO-8601 UTC instant, the type and the data object.
     */
    private fun event(type: String, data: JSONObject) = JSONObject()
        .put("t", Instant.now().toString())
        .put("tipo", type)
        .put("datos", data)
        .toString()
}
