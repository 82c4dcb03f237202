/*
 * Shows the networks from one Wi‑Fi scan, either when the results broadcast arrives or when
 * MainActivity's timer fires. The shared flag makes sure only the first of these acts. It
 * unregisters itself, closes the "searching" dialog and lists up to 25 networks, strongest first.
 * The chosen network goes to MainActivity.askWifiPassword.
 */
package info.belbero.kiosk

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import kotlin.jvm.internal.Ref

/**
 * Al terminar el escaneo muestra, una sola vez, las redes Wi-Fi encontradas
 * ordenadas por senal para que el usuario elija una.
 */
class WifiScanReceiver(
    private val shown: Ref.BooleanRef,
    private val activity: MainActivity,
    private val searching: AlertDialog,
    private val wm: WifiManager
) : BroadcastReceiver() {

    override fun onReceive(ctx: Context, i: Intent) = showList()

    fun showList() {
        // The broadcast and the 10 s timer both call this, and only the first caller goes on.
        if (shown.element) return
        shown.element = true
        // May already be unregistered, and the resulting error is ignored.
        try { activity.unregisterReceiver(this) } catch (_: Exception) {}
        searching.dismiss()
        // Drops hidden networks and keeps only the strongest access point for each SSID. The list
        // is sorted by signal and capped at 25.
        @Suppress("DEPRECATION")
        val nets = try { wm.scanResults } catch (_: Exception) { emptyList<ScanResult>() }
            .filter { !it.SSID.isNullOrBlank() }
            .groupBy { it.SSID }   // misma red, varios APs -> el de mayor senal
            .map { it.value.maxBy { s -> s.level } }
            .sortedByDescending { it.level }
            .take(25)
        if (nets.isEmpty()) {
            AlertDialog.Builder(activity).setTitle("No se encontraron redes")
                .setMessage("Ac\u00e9rcate al router o vuelve a intentar.")
                .setPositiveButton("Aceptar", null).show()
            return
        }
        val current = activity.currentSsid()
        val labels = nets.map { net ->
            val bars = when {
                // The label is chosen by signal level thresholds at -55, -67 and -78 dBm. For
                // example, -60 dBm falls in the second band.
                net.level > -55 -> "\u2582\u2584\u2586\u2588"; net.level > -67 -> "\u2582\u2584\u2586 "
                net.level > -78 -> "\u2582\u2584  "; else -> "\u2582   "
            }
            // A marker is appended for any network that securityOf does not report as open.
            val lock = if (activity.securityOf(net) == "OPEN") "" else "  \ud83d\udd12"
            val tag  = if (net.SSID == current) "  \u00b7 conectado" else ""
            "$bars   ${net.SSID}$lock$tag"
        }.toTypedArray()
        AlertDialog.Builder(activity).setTitle("Elige la red Wi\u2011Fi")
            .setItems(labels) { _, i ->
                activity.askWifiPassword(nets[i].SSID, activity.securityOf(nets[i]))
            }
            .setNegativeButton("Cancelar", null).show()
    }
}
