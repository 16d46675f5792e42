/*
 * Holds one permission check result: whether access is granted and whether a rationale applies.
 */
package com.draratia.data

data class PermissionsInfo(val isGranted: Boolean, val isRationale: Boolean)
