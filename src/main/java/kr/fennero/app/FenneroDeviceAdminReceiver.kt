/*
 * Subclasses DeviceAdminReceiver with no overrides, so every callback keeps the base-class
 * behavior.
 */
package kr.fennero.app

import android.app.admin.DeviceAdminReceiver

class FenneroDeviceAdminReceiver:DeviceAdminReceiver()
