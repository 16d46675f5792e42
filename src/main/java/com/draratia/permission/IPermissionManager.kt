package com.draratia.permission

import com.draratia.data.PermissionsInfo

interface IPermissionManager {
  fun getPermission(): PermissionsInfo
  /**
   * The callback gets the resulting state whether or not access was granted.
   */
  fun requestPermission(onGranted: (permissionsInfo: PermissionsInfo) -> Unit)
  fun openSettings()
}
