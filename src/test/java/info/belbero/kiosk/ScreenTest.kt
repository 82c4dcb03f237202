/*
 * Checks screen features of a logged-in kiosk: the theme kept across launches, QR reading through
 * the camera preview and a refused permission, the PIN-guarded Wi‑Fi picker, and config flags for
 * demo mode and a newer version. Camera frames and scan results come from Kiosk.showQr and
 * Kiosk.networks.
 */
package info.belbero.kiosk

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.net.wifi.WifiManager
import android.view.ViewGroup
import android.widget.EditText
import info.belbero.kiosk.Kiosk.click
import info.belbero.kiosk.Kiosk.pin
import info.belbero.kiosk.Kiosk.stub
import info.belbero.kiosk.Kiosk.texts
import info.belbero.kiosk.Kiosk.views
import info.belbero.kiosk.Kiosk.waitFor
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Tema, QR por cámara, Wi‑Fi, configuración y versión. */
@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    @Before fun setUp() = Kiosk.reset()
    @After fun tearDown() = Kiosk.reset()

    /**
     * Reads the theme as the solid ColorDrawable behind the first content view; the cast fails for
     * any other background.
     */
    private fun background(activity: MainActivity) =
        (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).background as ColorDrawable).color

    @Test
    fun themeSwitchesAndIsKept() {
        val activity = Kiosk.loggedIn().get()
        val light = background(activity)
        click(activity.window.decorView, "Tema")
        val dark = background(activity)
        assertTrue(dark != light)
        // A fresh launch must come up with the dark color, so the choice is stored.
        assertEquals(dark, background(Kiosk.launch().get()))
    }

    @Test
    @Suppress("DEPRECATION")
    fun qrFrameMarksItsStudentAndARefusedCameraIsTold() {
        val activity = Kiosk.loggedIn().get()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        click(activity.window.decorView, "QR")
        // The frame encodes a card code; reading it must mark that card's student.
        Kiosk.showQr(activity.camera!!, "0012345678")
        assertEquals("Mariana Torres Vega", activity.hero!!.name.text)
        assertTrue("la cámara se libera al cerrar la vista previa", waitFor { activity.camera == null })
        // Now denied, pressing QR must request the permission instead of opening the camera.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA)
        click(activity.window.decorView, "QR")
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // The denial is fed back by hand with the request code the activity used.
        activity.onRequestPermissionsResult(shadowOf(activity).lastRequestedPermission.requestCode, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Sin permiso de cámara no se pueden leer códigos QR.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun wifiListShowsStrongestFirstAndConnects() {
        val activity = Kiosk.loggedIn().get()
        val wifi = activity.applicationContext.getSystemService(WifiManager::class.java)!!
        // The weaker open network is given first, so the expected order comes from sorting, not
        // from input order.
        Kiosk.networks(activity, listOf("Patio:-80:[ESS]", "Aula 3:-50:[WPA2-PSK-CCMP][ESS]"))
        click(activity.window.decorView, "Wi\u2011Fi")
        pin("1234")
        // Item 1 of the list after the PIN must lead to the network chooser, checked by its title.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertTrue(waitFor { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title == "Elige la red Wi\u2011Fi" })
        val items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items.map(CharSequence::toString)
        // The stronger, secured network must come first with a marker after its name.
        assertTrue(items[0].contains("Aula 3  \ud83d\udd12") && items[1].endsWith("Patio"))
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        val password = ShadowAlertDialog.getLatestAlertDialog()
        views(password.window!!.decorView).filterIsInstance<EditText>().single().setText("clave123")
        // Confirming the password must add a configuration and enable it.
        password.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor(1) { false }
        @Suppress("DEPRECATION")
        val added = wifi.configuredNetworks.single()
        // WifiConfiguration keeps the SSID and pre-shared key inside double quotes.
        assertEquals(listOf("\"Aula 3\"", "\"clave123\""), listOf(added.SSID, added.preSharedKey))
        assertEquals(added.networkId, shadowOf(wifi).lastEnabledNetwork.first)
        assertEquals("Conectando a Aula 3", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun configNamesTheSchoolAndShowsDemoAndNewVersion() {
        // The first config and version the stub serves must show neither DEMO nor the update
        // notice.
        stub.demo = false
        stub.versionCode = 1
        val activity = Kiosk.loggedIn().get()
        val root = activity.window.decorView
        assertTrue(waitFor { stub.received.contains("GET /api/v1/kiosko/version") })
        // A one-second pause after the version request lets the screen apply the answer.
        waitFor(1) { false }
        assertTrue("I.E. San Martín de Porres" in texts(root))
        assertFalse(texts(root).contains("DEMO") || texts(root).contains("Nueva versión disponible"))
        stub.demo = true
        stub.versionCode = 2
        // Sincronizar must fetch config and version again and show both flags.
        click(root, "Sincronizar")
        assertTrue(waitFor { texts(root).containsAll(listOf("DEMO", "Nueva versión disponible")) })
    }
}
