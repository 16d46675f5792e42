/*
 * Step-source contract: call initialize first, check isSensorExist, and call stop to release.
 */
package com.draratia.service

import android.hardware.SensorManager

interface StepsProvider {
  fun initialize(sensorManager: SensorManager)
  fun isSensorExist(): Boolean
  fun getSensorType(): SensorType
  fun stop()
}
