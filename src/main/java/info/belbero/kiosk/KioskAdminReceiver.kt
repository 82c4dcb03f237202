package info.belbero.kiosk

import android.app.admin.DeviceAdminReceiver

/** Receptor de administración de dispositivo del kiosko. */
class KioskAdminReceiver : DeviceAdminReceiver()
