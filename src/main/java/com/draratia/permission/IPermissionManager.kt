/*
 * Lets callers check, request or open settings for one permission group without knowing its kind.
 */
package com.draratia.permission

import com.draratia.data.PermissionsInfo

interface IPermissionManager {
  fun getPermission(): PermissionsInfo
  fun requestPermission(onResult: (permissionsInfo: PermissionsInfo) -> Unit)
  fun openSettings()
}
