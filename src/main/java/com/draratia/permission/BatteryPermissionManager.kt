/*
 * Reports and requests the app's exemption from battery optimizations. When the app is not exempt,
 * requestPermission opens the system exemption dialog and keeps the callback. The lifecycle
 * listener then answers that callback once, on the next host resume, with the current state.
 */
package com.draratia.permission

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.annotation.RequiresApi
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactContext
import com.draratia.data.PermissionsInfo

class BatteryPermissionManager(private val context: ReactContext): IPermissionManager {
  private val requestCode = 101
  private var callback: ((PermissionsInfo) -> Unit)? = null

  init {
    context.addLifecycleEventListener(object : LifecycleEventListener {
      override fun onHostResume() {
        if (callback == null) return

        callback?.invoke(getPermission())
        callback = null
      }

      override fun onHostPause() {
      }

      override fun onHostDestroy() {
      }
    })
  }

  @RequiresApi(Build.VERSION_CODES.M)
  override fun getPermission(): PermissionsInfo {
    // The rationale is always reported as true here.
    return PermissionsInfo(isIgnoringBatteryOptimizations(), true)
  }

  override fun requestPermission(onResult: (permissionsInfo: PermissionsInfo) -> Unit) {
    // An app that is already exempt is answered at once, and no callback is stored.
    if (!isIgnoringBatteryOptimizations()) {
      callback = onResult
      // ignoring battery optimizations
      val intent = Intent()
      intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
      intent.data = Uri.parse("package:" + context.packageName)
      // With no current activity nothing is shown, and the callback waits for a later resume.
      context.currentActivity?.startActivityForResult(intent, requestCode)
   } else {
      onResult(PermissionsInfo(isGranted = true, isRationale = true))
   }
  }

  override fun openSettings() {
    val intent = Intent()
    intent.action = Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
    // This flag lets the settings screen start from the React context, which is not an activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
  }

  /**
   * Asks PowerManager whether this package name is on the exemption list.
   */
  private fun isIgnoringBatteryOptimizations(): Boolean {
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    return powerManager.isIgnoringBatteryOptimizations(context.packageName)
  }
}
