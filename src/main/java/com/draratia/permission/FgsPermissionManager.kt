/*
 * Checks and requests the post-notifications permission, which exists only from Android 13
 * (TIRAMISU). Below that version there is no permission to ask for, so the state is reported as
 * granted with no rationale. Otherwise requestPermission stores the callback and shows the system
 * dialog. The lifecycle listener then answers the callback once, on the next host resume, with the
 * state from getPermission.
 */
package com.draratia.permission

import android.Manifest
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactContext
import com.draratia.data.PermissionsInfo

class FgsPermissionManager(private val context: ReactContext): IPermissionManager {
  private val requestCode = 102
  /**
   * This is null below TIRAMISU, where posting notifications needs no runtime grant.
   */
  private val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
    Manifest.permission.POST_NOTIFICATIONS
  else null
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
   * Without a permission, the rationale is false and availability is true.
   */
  private fun isRationale() = permission?.let { isPermissionRationale(it) } ?: false
  private fun isFgsAvailable() = permission?.let { isGranted(it) } ?: true

  override fun getPermission(): PermissionsInfo {
    return PermissionsInfo(isFgsAvailable(), isRationale())
  }

  override fun openSettings() {
    TODO("Not yet implemented")
  }

  override fun requestPermission(onResult: (permissionsInfo: PermissionsInfo) -> Unit) {
    // With no current activity neither branch runs, so the callback stays pending until a resume
    // answers it.
    this.callback = onResult

    context.currentActivity?.let {
      // With no permission to request, the callback runs at once with the current state instead of
      // waiting for a resume, and is cleared so a resume does not answer again.
      permission?.let { perm ->
        ActivityCompat.requestPermissions(it, arrayOf(perm), requestCode)
      } ?: run { callback?.invoke(getPermission()); callback = null }
    }
  }
}
