/*
 * Single-screen attendance kiosk built entirely in code. onCreate restores a saved session and
 * shows either the login form or the kiosk. Keyboard-style card readers, QR frames and the search
 * dialog all end up in onCode, which saves a pending scan in LocalStore and shows it in the hero
 * at once. drain then sends the queue on the single `sender` thread and posts results back to the
 * main thread. All hero and feed changes pass through change(), which snapshots row positions so
 * FeedPreDrawListener can animate them. Work is split across `io` (login, sync, reset), `sender`
 * and the `images` pool, with results posted back through `main`. A 401 from any of them leads to
 * signOut.
 */
package info.belbero.kiosk

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.hardware.Camera
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.ConnectivityManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.animation.Interpolator
import android.view.animation.PathInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

/**
 * Time a result stays in the hero before heroTimeout returns it to idle. The countdown bar also
 * spans this time.
 */
private const val HERO_MS = 8000L
/**
 * Code that askPin compares against before it runs a guarded action.
 */
private const val AUXILIARY_PIN = "1234"
/**
 * Request code that onRequestPermissionsResult matches to resume opening the QR preview.
 */
private const val QR_CAMERA_PERMISSION = 706
/**
 * Handed to Voice.prefetch when the kiosk opens. Each fixed phrase that this activity passes to
 * voice.say, including those from speak, appears here.
 */
val OFFLINE_PHRASES = listOf(
    "Asistencia guardada", "Tarjeta guardada",
    "Tarjeta no registrada", "Voz activada", "Wi\u2011Fi apagado", "Wi\u2011Fi encendido",
    "D\u00eda reiniciado",
    "Asistencia registrada", "Salida registrada", "Tardanza registrada",
)
/**
 * Placeholder names that onCode and drain give to unrecognized cards. speak leaves out any name in
 * this set, so a placeholder is never read aloud.
 */
val UNKNOWN_CARD_NAMES = setOf(
    "Tarjeta por validar", "Tarjeta no validada", "No se pudo validar la tarjeta",
)

/**
 * Pantalla única del kiosko, construida en código: ingreso al backend o, con sesión, la cabecera
 * con sus botones, el hero (reposo o última marca) y el feed de marcas.
 */
class MainActivity : Activity() {
    /** Tarjeta grande: `idle` en reposo o `result` con la marca `shownId`. */
    class Hero internal constructor(
        val card: FrameLayout, val idle: LinearLayout, val result: LinearLayout,
        val school: TextView, val counts: TextView, val photo: ImageView, val name: TextView, val room: TextView,
        val time: TextView, val state: TextView, val message: TextView, internal val countdown: CountdownBar,
    ) {
        /**
         * scanId of the mark currently in the hero, or empty when idle. change leaves this scan
         * out of the feed rows, and onResult only redraws the hero when it matches.
         */
        var shownId = ""
    }

    // Colour set chosen by dark(). Kiosk views are rebuilt by buildKiosk when the theme changes.
    private class Palette(val bg: Int, val surface: Int, val text: Int, val muted: Int)

    // Null while the login form is shown. Many methods treat null as "kiosk views not built" and
    // skip their view updates.
    var hero: Hero? = null
        private set
    // Shared easing curve that FeedPreDrawListener uses for row movements.
    val flightEase: Interpolator = PathInterpolator(0.2f, 0f, 0f, 1f)

    private lateinit var prefs: SharedPreferences
    private lateinit var vault: SessionVault
    private lateinit var store: LocalStore
    private var api: KioskBackend? = null
    private var voice: Voice? = null
    // Every result from a background thread is posted here before it touches views, `photos` or
    // `demo`/`newVersion`.
    private val main = Handler(Looper.getMainLooper())
    // One thread, so login, sync and day reset run one after another, never in parallel.
    private val io = Executors.newSingleThreadExecutor()
    // Runs both the periodic 30 s drain and on-demand sendQueue calls. Because it has one thread,
    // two drains never overlap on the same queue.
    private val sender = Executors.newSingleThreadScheduledExecutor()
    // Downloads at most two photos at a time for showPhoto.
    private val images = Executors.newFixedThreadPool(2)
    // Decoded photos keyed by URL. Written only inside main.post, so it is only touched on the
    // main thread.
    private val photos = HashMap<String, Bitmap>()
    // Characters from a keyboard-style reader, collected until Enter.
    private val typed = StringBuilder()
    // Makes the periodic drain get scheduled once per activity, even when showKiosk runs again
    // after a new login.
    private var retrying = false
    // Kept in fields so a rebuild from the theme toggle shows the same banners without waiting for
    // another sync.
    private var demo = false
    private var newVersion = false
    @Suppress("DEPRECATION")
    internal var camera: Camera? = null
        private set

    private lateinit var frame: FrameLayout
    private lateinit var feedBox: LinearLayout
    // Row view for each stable id, in feed order. change rebuilds it together with feedBox.
    private val feedRows = LinkedHashMap<String, View>()
    private lateinit var schoolView: TextView
    private lateinit var headerLogo: ImageView
    private lateinit var demoView: TextView
    private lateinit var versionView: TextView
    private lateinit var syncButton: TextView
    private lateinit var voiceButton: TextView
    private lateinit var wifiButton: TextView
    private lateinit var lockButton: TextView

    // Goes through change so the return to idle is animated. Clearing shownId lets that scan come
    // back as a feed row, which FeedPreDrawListener sees as a flight out of the hero.
    private val heroTimeout = Runnable { change { hero?.let { it.shownId = ""; it.countdown.stop(); showIdle(it) } } }

    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            @Suppress("DEPRECATION")
            val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
            // The receiver is registered only for attach and detach, so any other action is logged
            // as a disconnect.
            val type = if (intent.action == UsbManager.ACTION_USB_DEVICE_ATTACHED) "usb_conectado" else "usb_desconectado"
            Diagnostics.log(type, device?.let(Diagnostics::describe) ?: JSONObject())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = getSharedPreferences("kiosko", MODE_PRIVATE)
        vault = SessionVault(this)
        store = LocalStore(this)
        // The default of -1 means no brightness has been saved. applyBrightness ignores negative
        // values, so the system brightness stays.
        applyBrightness(prefs.getInt("brillo", -1))
        registerReceiver(usbReceiver, IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED).apply { addAction(UsbManager.ACTION_USB_DEVICE_DETACHED) })
        // The kiosk opens only if a token exists and the saved backend name maps to a known API.
        // Otherwise the login form is shown.
        api = if (vault.access() != null) savedBackend() else null
        if (api != null) showKiosk() else showLogin(null)
    }

    override fun onDestroy() {
        voice?.release()
        releaseCamera()
        // unregisterReceiver throws if the receiver is not registered, and that error is ignored
        // here.
        try { unregisterReceiver(usbReceiver) } catch (_: Exception) {}
        // Drops a pending heroTimeout and any posted UI updates that would touch views after
        // destruction.
        main.removeCallbacksAndMessages(null)
        // After shutdown, sendQueue and showPhoto see isShutdown and stop submitting work.
        io.shutdownNow(); sender.shutdownNow(); images.shutdownNow()
        super.onDestroy()
    }

    // Maps the stored backend name to an API client. A missing or unknown name gives null, which
    // sends the user to the login form.
    private fun savedBackend(): KioskBackend? = when (prefs.getString("backend", null)) {
        "kole" -> KoleApi(vault)
        "propio" -> StandardApi(prefs.getString("url", "").orEmpty(), vault)
        else -> null
    }

    // ---------- Ingreso ----------

    private fun showLogin(notice: String?) {
        // Clearing the hero makes dispatchKeyEvent pass keys to the text fields, and makes late
        // sync results skip the kiosk views.
        hero = null
        val accent = accent()
        val status = text(16f, 0xFFC62828.toInt()).apply { text = notice.orEmpty() }
        val logo = ImageView(this)
        // Uses the brand name saved from a server's info, if one was fetched before.
        val title = text(26f, Color.BLACK, bold = true).apply { text = prefs.getString("marca_nombre", null) ?: "Kiosko de asistencia" }
        val mark = getDrawable(R.drawable.kole_mark)!!.apply { setBounds(0, 0, dp(24), dp(24)) }
        val kole = RadioButton(this).apply { id = View.generateViewId(); text = "Kole"; setCompoundDrawablesRelative(null, null, mark, null); compoundDrawablePadding = dp(8) }
        val own = RadioButton(this).apply { id = View.generateViewId(); text = "Servidor propio" }
        val url = field("URL del servidor", InputType.TYPE_TEXT_VARIATION_URI).apply { setText(prefs.getString("url", "")) }
        val user = field("Usuario", InputType.TYPE_TEXT_VARIATION_NORMAL)
        val password = field("Contraseña", InputType.TYPE_TEXT_VARIATION_PASSWORD)
        val enter = Button(this).apply { text = "Ingresar"; setTextColor(Color.WHITE); background = rounded(accent, 12f) }
        val choice = RadioGroup(this).apply { orientation = RadioGroup.HORIZONTAL; addView(kole); addView(own) }
        // Choosing "Servidor propio" shows the URL field and the saved brand logo. Choosing Kole
        // hides the URL field and shows the Kole mark.
        choice.setOnCheckedChangeListener { _, checked ->
            val isOwn = checked == own.id
            url.visibility = if (isOwn) View.VISIBLE else View.GONE
            if (isOwn) showPhoto(logo, prefs.getString("marca_logo", "").orEmpty(), R.drawable.kiosk_logo) else logo.setImageResource(R.drawable.kole_mark)
        }
        // Preselects the backend used last time, with Kole as the default. Checking it also fires
        // the listener above, so the URL field starts in the right state.
        choice.check(if (prefs.getString("backend", "kole") == "propio") own.id else kole.id)
        enter.setOnClickListener {
            login(choice.checkedRadioButtonId == own.id, url.text.toString().trim(), user.text.toString().trim(), password.text.toString(), status, title, logo, enter)
        }
        val form = column(Gravity.CENTER_HORIZONTAL, logo, title, choice, url, user, password, enter, status).apply {
            setPadding(dp(32), dp(32), dp(32), dp(32))
            background = rounded(Color.WHITE, 24f)
        }
        // The cast works because column() adds every child with LinearLayout.LayoutParams. Text
        // fields and the button are stretched to the form width.
        form.children().forEach { view ->
            (view.layoutParams as LinearLayout.LayoutParams).apply { setMargins(0, dp(6), 0, dp(6)); if (view is EditText || view is Button) width = ViewGroup.LayoutParams.MATCH_PARENT }
        }
        logo.layoutParams = LinearLayout.LayoutParams(dp(72), dp(72))
        setContentView(ScrollView(this).apply {
            setBackgroundColor(accent)
            addView(FrameLayout(this@MainActivity).apply {
                setPadding(dp(24), dp(24), dp(24), dp(24))
                // The form is 420 dp wide, but never wider than the screen minus the 24 dp padding
                // on each side. For example, a 360 dp wide screen gives 312 dp.
                addView(form, FrameLayout.LayoutParams(dp(420).coerceAtMost(resources.displayMetrics.widthPixels - dp(48)), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            })
        })
    }

    private fun login(own: Boolean, url: String, user: String, password: String, status: TextView, title: TextView, logo: ImageView, enter: Button) {
        // The URL is required only for an own server.
        if (user.isEmpty() || password.isEmpty() || (own && url.isEmpty())) {
            status.text = if (own) "Ingrese la URL del servidor, el usuario y la contraseña." else "Ingrese el usuario y la contraseña."
            return
        }
        status.text = "Ingresando…"
        enter.isEnabled = false
        // The network login runs on `io`. Every view change inside it goes through main.post.
        io.execute {
            val message = try {
                val backend = if (own) StandardApi(url, vault) else KoleApi(vault)
                // Branding is fetched only for an own server, before logging in, and failure is
                // ignored. This way the form picks up the server's name, colour and logo even if
                // the login itself fails.
                if (backend is StandardApi) runCatching { backend.info() }.getOrNull()?.let { brand ->
                    prefs.edit().putString("marca_nombre", brand.name).putString("marca_logo", brand.logo).putString("marca_color", brand.color).apply()
                    main.post {
                        title.text = brand.name
                        enter.background = rounded(accent(), 12f)
                        showPhoto(logo, brand.logo, R.drawable.kiosk_logo)
                    }
                }
                val session = backend.login(user, password)
                // Tokens are stored before the backend choice and URL are saved, so a restart with
                // those prefs also finds a token.
                vault.save(session.access, session.refresh)
                prefs.edit().putString("backend", if (own) "propio" else "kole").putString("url", url)
                    .putString("usuario", session.displayName).apply()
                main.post {
                    // The old Voice instance is released because it holds the previous API.
                    // showKiosk creates a new one bound to `backend`.
                    voice?.release()
                    voice = null
                    api = backend
                    showKiosk()
                }
                // A null message means success. Only failures re-enable the button and show text.
                null
            } catch (e: IOException) {
                "Sin conexión con el servidor: ${e.message}"
            } catch (e: Exception) {
                // Exceptions without a message show their class name instead.
                e.message ?: e.javaClass.simpleName
            }
            if (message != null) main.post { status.text = message; enter.isEnabled = true }
        }
    }

    /** Un 401 que la renovación no resolvió: se cierra la sesión y se vuelve al ingreso. */
    private fun signOut() {
        // The guard makes several 401s in a row (sync steps, drain) sign out only once.
        if (api == null) return
        vault.clear()
        api = null
        // No hero will exist after this, so a pending timeout must not run.
        main.removeCallbacks(heroTimeout)
        showLogin("La sesión venció. Vuelva a ingresar.")
    }

    // ---------- Kiosko ----------

    private fun showKiosk() {
        val api = api ?: return
        Diagnostics.start(this, api)
        // Voice is created only when none exists. login releases it first, so it is rebuilt after
        // every new login.
        if (voice == null) voice = Voice(this, api, ::isOnline).also { it.prefetch(OFFLINE_PHRASES) }
        buildKiosk()
        if (!retrying) {
            retrying = true
            // Retries the queue every 30 s in the background, in addition to the sends triggered
            // by scans and sync.
            sender.scheduleWithFixedDelay({ drain() }, 30, 30, TimeUnit.SECONDS)
        }
        // sync also flushes the queue right away.
        sync()
    }

    // Rebuilds the whole kiosk view tree and reassigns every lateinit view. It runs from showKiosk
    // and again on each theme toggle, and must run before the update* methods.
    private fun buildKiosk() {
        val p = palette()
        frame = FrameLayout(this).apply { setBackgroundColor(p.bg) }
        headerLogo = ImageView(this).apply { layoutParams = LinearLayout.LayoutParams(dp(44), dp(44)) }
        // A school logo from the server config takes priority over the brand logo from login.
        showPhoto(headerLogo, prefs.getString("logo", null) ?: prefs.getString("marca_logo", "").orEmpty(), R.drawable.kiosk_logo)
        schoolView = text(22f, Color.WHITE, bold = true).apply { text = schoolName() }
        demoView = text(14f, Color.WHITE, bold = true).apply { text = "DEMO"; background = rounded(0xFFC62828.toInt(), 8f); setPadding(dp(8), dp(2), dp(8), dp(2)); visibility = if (demo) View.VISIBLE else View.GONE }
        versionView = text(14f, Color.BLACK, bold = true).apply { text = "Nueva versión disponible"; background = rounded(0xFFFFD54F.toInt(), 8f); setPadding(dp(8), dp(2), dp(8), dp(2)); visibility = if (newVersion) View.VISIBLE else View.GONE }
        val user = text(13f, 0xDDFFFFFF.toInt()).apply { text = prefs.getString("usuario", "").orEmpty() }
        syncButton = tool(R.drawable.ic_cloud_sync, "Sincronizar") { sync() }
        voiceButton = tool(R.drawable.ic_volume_up, "Voz") { toggleVoice() }
        // Toggling the theme flips the pref and rebuilds everything with the other palette.
        val theme = tool(if (dark()) R.drawable.ic_light_mode else R.drawable.ic_dark_mode, "Tema") {
            prefs.edit().putBoolean("oscuro", !dark()).apply()
            buildKiosk()
        }
        // Wi‑Fi, search and settings first ask for the PIN. Sync, voice, QR, lock and reset run
        // directly.
        wifiButton = tool(R.drawable.ic_wifi, "Wi\u2011Fi") { askPin { wifiMenu() } }
        lockButton = tool(R.drawable.ic_lock, "Bloquear") { toggleLock() }
        val tools = LinearLayout(this).apply {
            listOf(syncButton, voiceButton, theme, tool(R.drawable.ic_camera, "QR") { openCamera() },
                tool(R.drawable.ic_search, "Buscar") { askPin { openSearch() } }, wifiButton, lockButton,
                tool(R.drawable.ic_restart, "Reiniciar") { confirmReset() }, tool(R.drawable.ic_settings, "Ajustes") { askPin { openSettings() } }
            ).forEach(::addView)
        }
        val titles = column(Gravity.START, row(schoolView, demoView, versionView), user).apply { setPadding(dp(12), 0, dp(12), 0) }
        val header = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(12), dp(8), dp(12), dp(8))
            setBackgroundColor(accent())
            addView(headerLogo)
            addView(titles, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(HorizontalScrollView(this@MainActivity).apply { addView(tools) })
        }
        (demoView.layoutParams as LinearLayout.LayoutParams).marginStart = dp(8)
        (versionView.layoutParams as LinearLayout.LayoutParams).marginStart = dp(8)

        val h = buildHero(p)
        feedBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        feedRows.clear()
        // When the screen is at least as wide as it is tall, the hero and feed sit side by side in
        // a 3:2 ratio. Otherwise they are stacked with the same weights.
        val wide = resources.displayMetrics.widthPixels >= resources.displayMetrics.heightPixels
        val content = LinearLayout(this).apply {
            orientation = if (wide) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
            setPadding(dp(12), dp(12), dp(12), dp(12))
            addView(h.card, weighted(wide, 3f))
            addView(ScrollView(this@MainActivity).apply { addView(feedBox) }, weighted(wide, 2f).apply { if (wide) marginStart = dp(12) else topMargin = dp(12) })
        }
        // Giving the content a height of 0 with weight 1 makes it fill whatever height the header
        // leaves.
        frame.addView(column(Gravity.START, header, content).apply {
            (content.layoutParams as LinearLayout.LayoutParams).apply { height = 0; weight = 1f; width = ViewGroup.LayoutParams.MATCH_PARENT }
            (header.layoutParams as LinearLayout.LayoutParams).width = ViewGroup.LayoutParams.MATCH_PARENT
        })
        setContentView(frame)
        // hero is assigned after the new views are on screen. change() returns early while hero is
        // null.
        hero = h
        showIdle(h)
        updateVoiceButton(); updateWifiButton(); updateLockButton(); updateSyncCount()
        // feedRows was cleared above, so the snapshot taken by change is empty. This first fill of
        // the feed appears without motion.
        change { }
    }

    // Builds the idle and result contents stacked in the same FrameLayout. showIdle and showResult
    // switch between them by visibility.
    private fun buildHero(p: Palette): Hero {
        val logo = ImageView(this).apply { setImageResource(R.drawable.kiosk_logo) }
        val school = text(28f, p.text, bold = true).apply { gravity = Gravity.CENTER }
        val counts = text(18f, p.muted)
        val idle = column(Gravity.CENTER, logo, school, counts, text(24f, p.text).apply { text = "Acerque su tarjeta"; setPadding(0, dp(16), 0, 0) })
        logo.layoutParams = LinearLayout.LayoutParams(dp(96), dp(96))
        val photo = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        val name = text(30f, Color.WHITE, bold = true).apply { gravity = Gravity.CENTER }
        val room = text(18f, Color.WHITE)
        val time = text(16f, Color.WHITE)
        val state = text(26f, Color.WHITE, bold = true)
        val message = text(16f, Color.WHITE).apply { gravity = Gravity.CENTER }
        val countdown = CountdownBar(this).apply { color = Color.WHITE }
        val result = column(Gravity.CENTER, photo, name, room, time, state, message)
        photo.layoutParams = LinearLayout.LayoutParams(dp(120), dp(120))
        result.addView(countdown, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(8)).apply { topMargin = dp(16) })
        val card = FrameLayout(this).apply {
            setPadding(dp(24), dp(24), dp(24), dp(24))
            addView(idle, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            addView(result, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        return Hero(card, idle, result, school, counts, photo, name, room, time, state, message, countdown)
    }

    private fun showIdle(h: Hero) {
        h.card.background = rounded(palette().surface, 28f)
        h.idle.visibility = View.VISIBLE
        h.result.visibility = View.GONE
        h.school.text = schoolName()
        // For example, a store with 120 students and 95 cards shows "120 estudiantes · 95
        // tarjetas".
        h.counts.text = "${store.studentCount()} estudiantes · ${store.cardCount()} tarjetas"
    }

    private fun showResult(h: Hero, item: FeedItem, message: String?) {
        // The card background takes the colour of the mark's state, while idle uses the palette
        // surface colour.
        h.card.background = rounded(stateColor(item.state), 28f)
        h.idle.visibility = View.GONE
        h.result.visibility = View.VISIBLE
        h.name.text = item.name
        h.room.text = item.room
        h.time.text = clock(item.at)
        h.state.text = stateLabel(item.state)
        h.message.text = message.orEmpty()
        showPhoto(h.photo, item.photo, R.drawable.kiosk_logo)
    }

    /** Ids estables de las tarjetas del feed, con la del hero cuando muestra una marca. */
    fun feedViews(): Map<String, View> = LinkedHashMap(feedRows).apply {
        hero?.takeIf { it.result.visibility == View.VISIBLE && it.shownId.isNotEmpty() }?.let { put(it.shownId, it.card) }
    }

    // Bounds of `view` in `frame` coordinates. offsetDescendantRectToMyCoords requires `view` to
    // be a descendant of `frame`.
    fun rectIn(frame: FrameLayout, view: View): RectF {
        val rect = Rect(0, 0, view.width, view.height)
        frame.offsetDescendantRectToMyCoords(view, rect)
        return RectF(rect)
    }

    /** Aplica un cambio del hero o del feed y anima la diferencia con la geometría de antes. */
    private fun change(block: () -> Unit) {
        val h = hero ?: return
        val before = feedViews().mapValues { rectIn(frame, it.value) }
        // Tells FeedPreDrawListener whether idle content that is visible now was already visible
        // before, so it only fades in on a real switch to idle.
        val heroWasIdle = h.idle.visibility == View.VISIBLE
        block()
        val p = palette()
        feedRows.clear()
        feedBox.removeAllViews()
        // Asks for 9 and keeps 8 after removing the hero's scan. For example, when the newest scan
        // is in the hero, the feed still shows the next 8. Items without a scanId are never
        // filtered out.
        store.feed(9).filter { it.scanId == null || it.scanId != h.shownId }.take(8).forEach { item ->
            val view = feedRow(item, p)
            // Rows without a scanId are keyed by time and name, so they can still be matched
            // across rebuilds.
            feedRows[item.scanId ?: "${item.at}|${item.name}"] = view
            feedBox.addView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(8) })
        }
        frame.viewTreeObserver.addOnPreDrawListener(FeedPreDrawListener(frame, this, before, heroWasIdle))
    }

    private fun feedRow(item: FeedItem, p: Palette): View {
        val photo = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        showPhoto(photo, item.photo, R.drawable.kiosk_logo)
        val state = text(14f, Color.WHITE, bold = true).apply {
            text = stateLabel(item.state); background = rounded(stateColor(item.state), 8f); setPadding(dp(8), dp(4), dp(8), dp(4))
        }
        val info = column(Gravity.START, text(17f, p.text, bold = true).apply { text = item.name },
            text(14f, p.muted).apply { text = listOf(item.room, clock(item.at)).filter(String::isNotBlank).joinToString(" · ") })
        return LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(10), dp(8), dp(10), dp(8))
            background = rounded(p.surface, 16f)
            addView(photo, LinearLayout.LayoutParams(dp(48), dp(48)))
            addView(info, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(10) })
            addView(state)
        }
    }

    // Sends the queue, then on `io` refreshes the roster, kiosk config and version check. Each
    // step catches its own errors, so one failure does not stop the next.
    private fun sync() {
        val api = api ?: return
        sendQueue()
        io.execute {
            try {
                val people = api.downloadPeople()
                store.replaceStudents(people)
                Diagnostics.log("padron", JSONObject().put("personas", people.size))
            } catch (e: Exception) {
                failed("padron", e)
            }
            // Student and card counts may have changed, so the hero is redrawn, but only while it
            // is idle so a shown mark is not replaced.
            main.post { hero?.takeIf { it.idle.visibility == View.VISIBLE }?.let(::showIdle) }
            try {
                val config = api.kioskConfig()
                // JSONObject.optString returns the text "null" for a JSON null, so that is treated
                // as missing too.
                val name = config.optString("nombre").takeIf { it.isNotBlank() && it != "null" }
                val logo = config.optString("logo").takeIf { it.isNotBlank() && it != "null" }?.let(api::absoluteUrl)
                val isDemo = (api as? KoleApi)?.isDemoSchool() == true
                main.post {
                    demo = isDemo
                    // Storing null removes the key, so schoolName falls back to the brand name and
                    // buildKiosk falls back to the brand logo.
                    prefs.edit().putString("colegio", name).putString("logo", logo).apply()
                    // The prefs above are saved even when the login form has replaced the kiosk in
                    // the meantime.
                    if (hero == null) return@post
                    schoolView.text = schoolName()
                    hero?.school?.text = schoolName()
                    if (logo != null) showPhoto(headerLogo, logo, R.drawable.kiosk_logo)
                    demoView.visibility = if (demo) View.VISIBLE else View.GONE
                }
            } catch (e: Exception) {
                failed("config", e)
            }
            try {
                // A missing versionCode reads as 0, so the banner stays hidden.
                val latest = api.kioskVersion().optLong("versionCode")
                val mine = packageManager.getPackageInfo(packageName, 0).longVersionCode
                main.post {
                    newVersion = latest > mine
                    if (hero != null) versionView.visibility = if (newVersion) View.VISIBLE else View.GONE
                }
            } catch (e: Exception) {
                failed("version", e)
            }
        }
    }

    private fun failed(step: String, e: Exception) {
        Diagnostics.log("sync_error", JSONObject().put("paso", step).put("error", e.message ?: e.javaClass.simpleName))
        // A 401 at any sync step ends the session on the main thread.
        if ((e as? ApiException)?.status == 401) main.post(::signOut)
    }

    // ---------- Lecturas y cola ----------

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // On the login form, keys follow normal handling so the text fields receive them.
        if (hero == null) return super.dispatchKeyEvent(event).also { Diagnostics.key(event, "sistema") }
        val char = event.unicodeChar
        // A reader that types like a keyboard is collected here. Printable characters are appended
        // on key down, and Enter ends the code. For example, 0, 0, 4, 2 then Enter calls
        // onCode("0042"). Both down and up events are consumed, so the characters do not reach
        // other views.
        val handled = when {
            event.keyCode == KeyEvent.KEYCODE_ENTER || event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    val code = typed.toString()
                    typed.setLength(0)
                    if (code.isNotBlank()) onCode(code)
                }
                "fin_lectura"
            }
            char > 0 && !Character.isISOControl(char) -> {
                if (event.action == KeyEvent.ACTION_DOWN) typed.appendCodePoint(char)
                "lectura"
            }
            else -> null
        }
        // Every key is logged with its role: "lectura", "fin_lectura" or "sistema" for keys passed
        // on.
        Diagnostics.key(event, handled ?: "sistema")
        return handled != null || super.dispatchKeyEvent(event)
    }

    /** Una lectura (tarjeta, QR o búsqueda): queda en cola y en el hero al instante. */
    private fun onCode(raw: String) {
        // The roster lookup uses the raw text. An unknown code falls back to CardCodes.clean, and
        // an empty result ignores the read.
        val student = store.student(raw)
        val card = student?.card ?: CardCodes.clean(raw)
        if (card.isEmpty()) return
        // Random id that stays with the scan through the feed, the hero and the mark call.
        val id = UUID.randomUUID().toString()
        val now = Instant.now().toString()
        // Shown at once as "PENDING" with the roster name, or a placeholder when the card is
        // unknown. drain later replaces it with the server's verdict under the same id.
        val item = FeedItem(student?.name ?: "Tarjeta por validar", student?.room.orEmpty(), now, "PENDING", student?.photo.orEmpty(), id)
        // The scan is stored before showHero, so the feed rebuild in change already knows it. The
        // shownId filter keeps it out of the rows while it is in the hero.
        store.recordScan(PendingScan(id, card, now), item)
        Diagnostics.log("lectura", JSONObject().put("tarjeta", card).put("conocida", student != null))
        showHero(item, null)
        updateSyncCount()
        // When offline, the voice confirms locally that the read was saved.
        if (!isOnline()) voice?.say(if (student != null) "Asistencia guardada" else "Tarjeta guardada", false, local = true)
        sendQueue()
    }

    // Runs inside change so the hero switch and feed shift are animated.
    private fun showHero(item: FeedItem, message: String?) = change {
        val h = hero ?: return@change
        // Set before change rebuilds the rows, so the new scan is excluded from the feed.
        h.shownId = item.scanId.orEmpty()
        showResult(h, item, message)
        h.countdown.run(SystemClock.elapsedRealtime() + HERO_MS, HERO_MS)
        // Cancels the previous timeout, so each new scan gets the full 8 s in the hero.
        main.removeCallbacks(heroTimeout)
        main.postDelayed(heroTimeout, HERO_MS)
    }

    private fun sendQueue() {
        // A shut-down executor would reject the task, so nothing is queued after onDestroy.
        if (!sender.isShutdown) sender.execute { drain() }
    }

    /** Envía la cola, la más antigua primero; un error de red o 5xx deja el resto para otra vuelta. */
    private fun drain() {
        // Runs on the `sender` thread. Store writes happen here, and view updates are posted to
        // main.
        val api = api ?: return
        for (scan in store.pending()) {
            val known = store.student(scan.card)
            try {
                val r = api.mark(scan.card, scan.capturedAt, scan.id)
                // Only code "1" counts as success. A blank server result becomes REGISTRADA on
                // success, RECHAZADA otherwise.
                val ok = r.code == "1"
                // The name and room prefer the server reply, then the roster, then a placeholder.
                // The photo falls back to the roster photo.
                val item = FeedItem(r.name ?: known?.name ?: "Tarjeta no validada", r.room ?: known?.room.orEmpty(), scan.capturedAt,
                    r.result.ifBlank { if (ok) "REGISTRADA" else "RECHAZADA" }, r.photo.ifBlank { known?.photo.orEmpty() }, scan.id)
                // The scan leaves the queue only after its result has been written to the feed.
                store.addFeed(item)
                store.removePending(scan.id)
                Diagnostics.log("resultado", JSONObject().put("tarjeta", scan.card).put("codigo", r.code).put("resultado", r.result))
                main.post { onResult(item, r.message); speak(r) }
            } catch (e: Exception) {
                val status = (e as? ApiException)?.status ?: 0
                Diagnostics.log("sync_error", JSONObject().put("paso", "marca").put("tarjeta", scan.card).put("estado", status).put("error", e.message ?: e.javaClass.simpleName))
                // A 401 stops the loop. The remaining scans stay queued and signOut runs on main.
                if (status == 401) { main.post(::signOut); return }
                // A network error or 5xx counts an attempt and stops the round. The oldest scan
                // stays first for the next try.
                if (e is IOException || status >= 500) {
                    store.incrementAttempt(scan.id)
                    main.post(::updateSyncCount)
                    return
                }
                // Any other failure, such as a 4xx or a bad reply, is final. The scan is recorded
                // as ERROR and removed so it does not block the queue.
                val item = FeedItem(known?.name ?: "No se pudo validar la tarjeta", known?.room.orEmpty(), scan.capturedAt, "ERROR", known?.photo.orEmpty(), scan.id)
                store.addFeed(item)
                store.removePending(scan.id)
                main.post { onResult(item, e.message); toast(e.message ?: "Tarjeta no validada") }
            }
        }
        main.post(::updateSyncCount)
    }

    private fun onResult(item: FeedItem, message: String?) {
        val h = hero ?: return
        // The feed is always rebuilt from the store. The hero is redrawn only if it still shows
        // this scan, so a later scan is not replaced by an older result.
        change { if (h.shownId == item.scanId) showResult(h, item, message) }
        updateSyncCount()
    }

    private fun speak(r: MarkResult) {
        val phrase = when {
            // For example, code "1", result "TARDANZA", first name "Ana" and last name "Ruiz" say
            // "Tardanza registrada, Ana Ruiz" without priority.
            r.code == "1" -> when (r.result) { "TARDANZA" -> "Tardanza registrada"; "SALIDA" -> "Salida registrada"; else -> "Asistencia registrada" }
            // Code "2" with a blank result also counts as an unregistered card. Any other failure
            // reads out the server message.
            r.result == "NO_REGISTRADA" || (r.result.isBlank() && r.code == "2") -> "Tarjeta no registrada"
            else -> r.message
        }
        // The first and last names are preferred, then `name`. A placeholder from
        // UNKNOWN_CARD_NAMES is dropped.
        val name = listOfNotNull(r.firstName, r.lastName).joinToString(" ").ifBlank { r.name.orEmpty() }.takeUnless { it in UNKNOWN_CARD_NAMES }.orEmpty()
        // Every non-success reply is spoken with priority.
        voice?.say(if (name.isBlank()) phrase else "$phrase, $name", priority = r.code != "1")
    }

    private fun updateSyncCount() {
        if (hero == null) return
        val n = store.pendingCount()
        // For example, 3 queued scans show "Sincronizar (3)".
        syncButton.text = if (n > 0) "Sincronizar ($n)" else "Sincronizar"
    }

    @Suppress("DEPRECATION")
    private fun isOnline(): Boolean = (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true

    private fun toggleVoice() {
        val v = voice ?: return
        v.enabled = !v.enabled
        if (v.enabled) v.say("Voz activada", false)
        updateVoiceButton()
    }

    // A missing Voice shows the "on" icon, because only `enabled == false` switches it.
    private fun updateVoiceButton() = setIcon(voiceButton, if (voice?.enabled != false) R.drawable.ic_volume_up else R.drawable.ic_volume_off)

    // ---------- Auxiliar: PIN, búsqueda, reinicio, bloqueo, ajustes ----------

    private fun askPin(onOk: () -> Unit) {
        val entered = StringBuilder()
        val display = text(28f, Color.BLACK, bold = true).apply { gravity = Gravity.CENTER; text = "Ingrese el PIN" }
        val grid = column(Gravity.CENTER_HORIZONTAL, display)
        // lateinit because the accept key refers to the dialog before it exists. It can only be
        // clicked after show() has assigned it.
        lateinit var dialog: AlertDialog
        fun key(label: String, icon: Int = 0, action: () -> Unit) = Button(this).apply {
            text = label
            if (icon != 0) setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
            setOnClickListener { action() }
        }
        // Up to 8 digits are kept, and the display shows one dot for each.
        fun digit(d: String) = key(d) { if (entered.length < 8) entered.append(d); display.text = "•".repeat(entered.length) }
        // Each string is split into characters, giving three digit keys per row.
        listOf("123", "456", "789").forEach { keys -> grid.addView(row(*keys.map { digit(it.toString()) }.toTypedArray())) }
        grid.addView(row(key("Borrar", R.drawable.ic_backspace) { if (entered.isNotEmpty()) entered.setLength(entered.length - 1); display.text = "•".repeat(entered.length) },
            digit("0"),
            key("Aceptar") {
                // A wrong PIN clears the entry and shows an error. The dialog stays open.
                if (entered.toString() == AUXILIARY_PIN) { dialog.dismiss(); onOk() }
                else { entered.setLength(0); display.text = "PIN incorrecto" }
            }))
        dialog = AlertDialog.Builder(this).setTitle("PIN del auxiliar").setView(grid).setNegativeButton("Cancelar", null).show()
    }

    private fun openSearch() {
        val list = column(Gravity.START)
        val query = field("Nombre, documento o tarjeta", InputType.TYPE_TEXT_VARIATION_PERSON_NAME)
        val dialog = AlertDialog.Builder(this).setTitle("Buscar estudiante")
            .setView(column(Gravity.START, query, ScrollView(this).apply { addView(list) }).apply { setPadding(dp(16), dp(8), dp(16), 0) })
            .setNegativeButton("Cerrar", null).show()
        // Every edit re-queries the store and replaces the list.
        query.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable) {
                list.removeAllViews()
                store.searchStudents(s.toString()).forEach { student ->
                    list.addView(text(17f, Color.BLACK).apply {
                        text = "${student.name}\n${listOf(student.room, student.document).filter(String::isNotBlank).joinToString(" · ")}"
                        setPadding(0, dp(8), 0, dp(8))
                        setOnClickListener {
                            // Tapping a student closes the search and runs onCode with their card,
                            // as if the card had been read.
                            if (student.card.isBlank()) toast("${student.name} no tiene tarjeta registrada.")
                            else { dialog.dismiss(); onCode(student.card) }
                        }
                    })
                }
            }
        })
    }

    private fun confirmReset() {
        AlertDialog.Builder(this).setTitle("Reiniciar el día")
            .setMessage("Se borrarán las marcas de hoy en el servidor y en este kiosko.")
            .setPositiveButton("Reiniciar") { _, _ -> resetDay() }
            .setNegativeButton("Cancelar", null).show()
    }

    private fun resetDay() {
        val api = api ?: return
        // The server reset runs first. The local day is cleared only after it succeeds.
        io.execute {
            try {
                api.resetDay()
                main.post {
                    store.clearDay()
                    main.removeCallbacks(heroTimeout)
                    // Running the timeout directly returns the hero to idle and rebuilds the
                    // now-empty feed.
                    heroTimeout.run()
                    updateSyncCount()
                    voice?.say("D\u00eda reiniciado", false)
                    toast("D\u00eda reiniciado")
                }
            } catch (e: Exception) {
                main.post { toast(e.message ?: "No se pudo reiniciar el día") }
            }
        }
    }

    private fun toggleLock() {
        if (locked()) {
            // Leaving lock mode requires the PIN.
            askPin { stopLockTask(); Diagnostics.log("bloqueo", JSONObject().put("activo", false)); updateLockButton() }
            return
        }
        val dpm = getSystemService(DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // As device owner, the package is allow-listed so startLockTask enters full lock mode.
        // Otherwise Android uses screen pinning, which the user confirms.
        if (dpm.isDeviceOwnerApp(packageName)) dpm.setLockTaskPackages(ComponentName(this, KioskAdminReceiver::class.java), arrayOf(packageName))
        startLockTask()
        Diagnostics.log("bloqueo", JSONObject().put("activo", true))
        updateLockButton()
    }

    private fun locked() = (getSystemService(ACTIVITY_SERVICE) as ActivityManager).lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE

    private fun updateLockButton() {
        lockButton.text = if (locked()) "Desbloquear" else "Bloquear"
    }

    private fun openSettings() {
        val brightness = SeekBar(this).apply {
            max = 100
            // The slider shows 80 when nothing is saved yet. SliderChangeListener raises user
            // values below 5 to 5.
            progress = prefs.getInt("brillo", 80)
            setOnSeekBarChangeListener(SliderChangeListener { value -> prefs.edit().putInt("brillo", value).apply(); applyBrightness(value) })
        }
        val diagnostics = text(12f, Color.DKGRAY).apply {
            typeface = Typeface.MONOSPACE
            // Shows the last 40 diagnostic lines and the input devices as indented JSON.
            text = Diagnostics.recentLines().take(40).joinToString("\n") + "\n\nDispositivos de entrada:\n" + Diagnostics.inputDevices().toString(2)
        }
        fun entry(label: String, action: () -> Unit) = Button(this).apply { text = label; setOnClickListener { action() } }
        val content = column(Gravity.START, text(16f, Color.BLACK).apply { text = "Brillo" }, brightness,
            row(entry("Wi\u2011Fi") { wifiMenu() }, entry("Reiniciar día") { confirmReset() }, entry("Bloquear") { toggleLock() }, entry("Sincronizar") { sync() }),
            row(text(16f, Color.BLACK, bold = true).apply { text = "Diagnóstico" }, entry("Enviar") { Diagnostics.uploadNow(); toast("Diagnóstico enviado") }),
            diagnostics).apply { setPadding(dp(16), dp(8), dp(16), 0) }
        AlertDialog.Builder(this).setTitle("Ajustes").setView(ScrollView(this).apply { addView(content) }).setNegativeButton("Cerrar", null).show()
    }

    private fun applyBrightness(value: Int) {
        if (value < 0) return
        // Maps 0–100 onto the window brightness range 0–1. For example, 80 becomes 0.8.
        window.attributes = window.attributes.apply { screenBrightness = value / 100f }
    }

    // ---------- Cámara, Wi-Fi y tema ----------

    private fun openCamera() {
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) showQrPreview()
        else requestPermissions(arrayOf(Manifest.permission.CAMERA), QR_CAMERA_PERMISSION)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != QR_CAMERA_PERMISSION) return
        // An empty result, which happens when the request is cancelled, counts as denied.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) showQrPreview()
        else toast("Sin permiso de cámara no se pueden leer códigos QR.")
    }

    @Suppress("DEPRECATION")
    private fun showQrPreview() {
        // Camera.open returns null when there is no back-facing camera, and that case and any
        // exception both end in a toast.
        val camera = try { Camera.open() } catch (_: Exception) { null } ?: return toast("No se pudo abrir la cámara.")
        this.camera = camera
        val surface = SurfaceView(this)
        val dialog = AlertDialog.Builder(this).setTitle("Muestre el código QR").setView(surface).setNegativeButton("Cerrar", null).create()
        val reader = QRCodeReader()
        surface.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) { try { camera.setPreviewDisplay(holder) } catch (_: Exception) {} }
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit
            override fun surfaceDestroyed(holder: SurfaceHolder) = Unit
        })
        // Each preview frame is decoded from its luminance plane, and failed decodes are skipped.
        // The first successful decode closes the dialog and submits the text as a read.
        camera.setPreviewCallback { data, cam ->
            val size = cam.parameters.previewSize
            val text = try {
                reader.decode(BinaryBitmap(HybridBinarizer(PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)))).text
            } catch (_: Exception) { null }
            if (text != null) { dialog.dismiss(); onCode(text) }
        }
        // The camera is released however the dialog closes: Cerrar, back, or a successful decode.
        dialog.setOnDismissListener { releaseCamera() }
        dialog.show()
        // Started after show(). The surface callback attaches the display once the SurfaceView
        // exists.
        camera.startPreview()
    }

    @Suppress("DEPRECATION")
    private fun releaseCamera() {
        // The frame callback is cleared before stopping, so no decode runs on a released camera.
        camera?.run { setPreviewCallback(null); stopPreview(); release() }
        camera = null
    }

    private val wifi get() = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager

    private fun wifiMenu() {
        val on = wifi.isWifiEnabled
        // Item 0 toggles the radio, and item 1 scans for networks.
        AlertDialog.Builder(this).setTitle("Wi\u2011Fi").setItems(arrayOf(if (on) "Apagar Wi\u2011Fi" else "Encender Wi\u2011Fi", "Buscar redes")) { _, which ->
            if (which == 0) {
                @Suppress("DEPRECATION")
                wifi.isWifiEnabled = !on
                voice?.say(if (on) "Wi\u2011Fi apagado" else "Wi\u2011Fi encendido", false)
                updateWifiButton()
            } else searchWifi()
        }.show()
    }

    private fun searchWifi() {
        val searching = AlertDialog.Builder(this).setTitle("Wi\u2011Fi").setMessage("Buscando redes…").show()
        // Each search uses its own flag. The list is shown once, either on the scan broadcast or
        // after the 10 s timer, whichever comes first.
        val receiver = WifiScanReceiver(Ref.BooleanRef(), this, searching, wifi)
        registerReceiver(receiver, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        @Suppress("DEPRECATION")
        wifi.startScan()
        main.postDelayed({ receiver.showList() }, 10_000)
    }

    @Suppress("DEPRECATION")
    fun currentSsid(): String? = wifi.connectionInfo?.ssid?.removeSurrounding("\"")

    fun securityOf(net: ScanResult): String {
        val caps = net.capabilities.orEmpty()
        // The order matters: WEP is tested first, and SAE before WPA, so a network advertising
        // both SAE and PSK is reported as SAE.
        return when { "WEP" in caps -> "WEP"; "SAE" in caps -> "SAE"; "WPA" in caps || "PSK" in caps || "EAP" in caps -> "WPA"; else -> "OPEN" }
    }

    fun askWifiPassword(ssid: String, security: String) {
        // Open networks connect directly with no password dialog.
        if (security == "OPEN") return connectWifi(ssid, security, "")
        val password = field("Contraseña", InputType.TYPE_TEXT_VARIATION_PASSWORD)
        AlertDialog.Builder(this).setTitle(ssid).setView(password)
            .setPositiveButton("Conectar") { _, _ -> connectWifi(ssid, security, password.text.toString()) }
            .setNegativeButton("Cancelar", null).show()
    }

    @Suppress("DEPRECATION")
    private fun connectWifi(ssid: String, security: String, password: String) {
        val config = WifiConfiguration().apply {
            // SSID and keys are wrapped in quotes, which WifiConfiguration expects for plain-text
            // values. SAE and WPA both use preSharedKey.
            SSID = "\"$ssid\""
            when (security) {
                "OPEN" -> allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                "WEP" -> { wepKeys[0] = "\"$password\""; allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE) }
                else -> preSharedKey = "\"$password\""
            }
        }
        val id = wifi.addNetwork(config)
        // addNetwork returns -1 on failure, so enableNetwork is only tried with a valid id.
        val ok = id != -1 && wifi.enableNetwork(id, true)
        Diagnostics.log("wifi", JSONObject().put("red", ssid).put("conectando", ok))
        toast(if (ok) "Conectando a $ssid" else "No se pudo conectar a $ssid")
        updateWifiButton()
    }

    private fun updateWifiButton() = setIcon(wifiButton, if (wifi.isWifiEnabled) R.drawable.ic_wifi else R.drawable.ic_wifi_off)

    private fun dark() = prefs.getBoolean("oscuro", false)

    private fun palette() = if (dark()) Palette(0xFF121212.toInt(), 0xFF263238.toInt(), 0xFFF5F5F5.toInt(), 0xFFB0BEC5.toInt())
    else Palette(0xFFECEFF1.toInt(), Color.WHITE, 0xFF212121.toInt(), 0xFF607D8B.toInt())

    // ---------- Utilidades de vista ----------

    private fun schoolName() = prefs.getString("colegio", null) ?: prefs.getString("marca_nombre", null) ?: "Kiosko de asistencia"

    // An unparseable brand colour falls back to the default accent.
    private fun accent() = prefs.getString("marca_color", null)?.let { runCatching { Color.parseColor(it) }.getOrNull() } ?: 0xFF3949AB.toInt()

    // Any state not listed, such as RECHAZADA or ERROR, gets the last colour.
    private fun stateColor(state: String) = when (state) {
        "ENTRADA", "REGISTRADA" -> 0xFF2E7D32
        "TARDANZA" -> 0xFFE65100
        "SALIDA" -> 0xFF1565C0
        "PENDING" -> 0xFF546E7A
        else -> 0xFFC62828
    }.toInt()

    // For example, "NO_REGISTRADA" becomes "No registrada".
    private fun stateLabel(state: String) = when (state) {
        "PENDING" -> "Pendiente"
        else -> state.replace('_', ' ').lowercase().replaceFirstChar { it.uppercase() }
    }

    // Shows local time, for example an instant at 12:45:10Z is shown as 07:45:10 in UTC−5. Text
    // that does not parse is shown unchanged.
    private fun clock(at: String) = runCatching { DateTimeFormatter.ofPattern("HH:mm:ss").format(Instant.parse(at).atZone(ZoneId.systemDefault())) }.getOrDefault(at)

    /** Carga una foto por URL fuera del hilo principal; mientras tanto, o sin URL, muestra `fallback`. */
    private fun showPhoto(view: ImageView, url: String, fallback: Int) {
        // The tag records the latest URL requested for this view. A download that finishes after
        // the view was given another URL does not overwrite it.
        view.tag = url
        photos[url]?.let { return view.setImageBitmap(it) }
        view.setImageResource(fallback)
        // A blank URL keeps the fallback. So does a failed download, because it produces no
        // bitmap.
        if (url.isBlank() || images.isShutdown) return
        images.execute {
            val bitmap = try {
                (URL(url).openConnection() as HttpURLConnection).run {
                    // Limits a slow server to 5 s for connecting and 8 s for reading.
                    connectTimeout = 5_000; readTimeout = 8_000
                    try { inputStream.use(BitmapFactory::decodeStream) } finally { disconnect() }
                }
            } catch (_: Exception) { null }
            if (bitmap != null) main.post { photos[url] = bitmap; if (view.tag == url) view.setImageBitmap(bitmap) }
        }
    }

    private fun tool(icon: Int, label: String, action: () -> Unit) = text(12f, Color.WHITE).apply {
        text = label
        gravity = Gravity.CENTER
        setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0)
        compoundDrawablePadding = dp(2)
        setPadding(dp(8), dp(4), dp(8), dp(4))
        setOnClickListener { action() }
    }

    private fun setIcon(view: TextView, icon: Int) = view.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0)

    private fun text(size: Float, color: Int, bold: Boolean = false) = TextView(this).apply {
        textSize = size
        setTextColor(color)
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    private fun field(hint: String, variation: Int) = EditText(this).apply {
        this.hint = hint
        inputType = InputType.TYPE_CLASS_TEXT or variation
    }

    private fun column(gravity: Int, vararg views: View) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        this.gravity = gravity
        views.forEach { addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)) }
    }

    private fun row(vararg views: View) = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
        views.forEach { addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)) }
    }

    // Zero size on the main axis plus a weight shares the space by weight. For example, 3 and 2
    // give 60% and 40%.
    private fun weighted(wide: Boolean, weight: Float) = if (wide) LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, weight)
    else LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, weight)

    private fun LinearLayout.children() = (0 until childCount).map(::getChildAt)

    // The radius is given in dp and converted to pixels.
    private fun rounded(color: Int, radius: Float) = GradientDrawable().apply { setColor(color); cornerRadius = radius * resources.displayMetrics.density }

    // Truncates the result. For example, 24 dp at density 2.625 gives 63 px.
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()
}
