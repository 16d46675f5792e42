/*
 * Derives steps from raw accelerometer readings. Each reading's magnitude is compared with the
 * previous one, and the change is smoothed. A step is reported through the callback when the
 * smoothed value crosses a threshold, at most once per interval. initialize must run before stop,
 * because it sets the lateinit sensor manager and registers this listener at the fastest rate.
 */
package com.draratia.service

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.sqrt

class AccelerometerStepsProviderImpl(private val callback: StepCallback) : SensorEventListener, StepsProvider {
  private lateinit var sensorManager: SensorManager
  private var accelerometerSensor: Sensor? = null
  private var stepCount = 0
  private var lastStepTime = 0L
  private var acceleration = 0f
  private var currentAcceleration = 0f
  /**
   * Starts at standard gravity, so the first reading of a device at rest gives a change near zero.
   */
  private var lastAcceleration = SensorManager.GRAVITY_EARTH
  private val sensorType = SensorType.ACCELEROMETER

  private val threshold = 0.2f // Чувствительность для распознавания шагов
  private val stepInterval = 350 // Минимальный интервал между шагами в мс

  override fun initialize(sensorManager: SensorManager) {
    this.sensorManager = sensorManager
    accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

    accelerometerSensor?.let {
      sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_FASTEST)
    }
  }

  override fun isSensorExist() = accelerometerSensor != null

  override fun getSensorType(): SensorType {
    return sensorType
  }

  override fun stop() {
    sensorManager.unregisterListener(this)
  }

  override fun onSensorChanged(event: SensorEvent) {
    if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
      val x = event.values[0]
      val y = event.values[1]
      val z = event.values[2]

      currentAcceleration = sqrt(x * x + y * y + z * z)
      // Low-pass filter that keeps 90% of the old value and adds 10% of the change. Starting from
      // 0, a jump in magnitude from 9.81 to 12.81 gives 0.3, which is above the 0.2 threshold.
      acceleration = acceleration * 0.9f + (currentAcceleration - lastAcceleration) * 0.1f

      if (acceleration > threshold) {
        val currentTime = System.currentTimeMillis()
        // Threshold crossings less than 350 ms after the last counted step are ignored. A peak
        // that lasts several readings therefore counts once.
        if (currentTime - lastStepTime > stepInterval) {
          stepCount++
          callback.onNewStepsReceived(1)
          lastStepTime = currentTime
        }
      }

      lastAcceleration = currentAcceleration
    }
  }

  override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
  }

}
