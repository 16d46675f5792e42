/*
 * Checks and requests the body sensor permission, plus activity recognition on Android Q and
 * later, for the React Native host activity. requestPermission stores the caller's callback and
 * shows the system dialog. When the host resumes after the dialog, a lifecycle listener answers
 * that callback once with the fresh state from getPermission, then clears it.
 */
package com.draratia.permission

import android.Manifest
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactApplicationContext
import com.draratia.data.PermissionsInfo

class ActivityPermissionManager(private val context: ReactApplicationContext): IPermissionManager {
  private val requestCode = 100
  /**
   * Activity recognition became a runtime permission on Android Q, so older versions request body
   * sensors alone.
   */
  private val listOfPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
    arrayOf(Manifest.permission.BODY_SENSORS, Manifest.permission.ACTIVITY_RECOGNITION)
  else arrayOf(Manifest.permission.BODY_SENSORS)

  private var callback: ((permissionsInfo: PermissionsInfo) -> Unit)? = null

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

  private fun isGranted(permission: String): Boolean = ContextCompat.checkSelfPermission(context, permission) == PermissionChecker.PERMISSION_GRANTED
  private fun isPermissionRationale(permission: String): Boolean {
    return context.currentActivity?.let {
      ActivityCompat.shouldShowRequestPermissionRationale(it, permission)
    } ?: false
  }

  /**
   * True only when every permission in the set needs a rationale; with no current activity each
   * check gives false.
   */
  private fun isRationale(): Boolean {
    var isRationale = isPermissionRationale(Manifest.permission.BODY_SENSORS)

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
      isRationale = isRationale && isPermissionRationale(Manifest.permission.ACTIVITY_RECOGNITION)

    return isRationale
  }
  /**
   * Granted only when every permission in the set is granted.
   */
  private fun isSensorAvailable(): Boolean {
    var isGranted = isGranted(Manifest.permission.BODY_SENSORS)

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
      isGranted = isGranted && isGranted(Manifest.permission.ACTIVITY_RECOGNITION)

    return isGranted
  }

  override fun getPermission(): PermissionsInfo {
    return PermissionsInfo(isSensorAvailable(), isRationale())
  }

  override fun openSettings() {
    TODO("Not yet implemented")
  }

  override fun requestPermission(onResult: (permissionsInfo: PermissionsInfo) -> Unit) {
    // The callback is set before the request; with no current activity no dialog appears and the
    // callback waits for the next resume.
    this.callback = onResult

    context.currentActivity?.let {
      ActivityCompat.requestPermissions(it, listOfPermission,requestCode)
    }
  }

}
