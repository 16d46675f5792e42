/*
 * Turns the hardware step counter's running total into per-event increments for the callback. The
 * first event after initialize only records a baseline. Each later event reports the difference
 * from that baseline. initialize must run before stop, since it sets the lateinit sensor manager.
 */
package com.draratia.service

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.util.Log

class PedometerStepsProviderImpl(private val callback: StepCallback) : SensorEventListener, StepsProvider {

  private lateinit var sensorManager: SensorManager
  private var stepSensor: Sensor? = null
  private var previousStepCount: Int = 0
  private var isFirstEvent: Boolean = true

  private val sensorType = SensorType.PEDOMETER

  override fun initialize(sensorManager: SensorManager) {
    this.sensorManager = sensorManager
    stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)

    stepSensor?.let {
      sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_FASTEST)
    }
  }

  override fun isSensorExist() = stepSensor != null
  override fun getSensorType() = sensorType

  override fun stop() { sensorManager.unregisterListener(this) }

  override fun onSensorChanged(event: SensorEvent) {
    if (event.sensor.type == Sensor.TYPE_STEP_COUNTER) {
      handleStepEvent(event.values[0].toInt())
    }
  }

  private fun handleStepEvent(sensorSteps: Int) {
    // Example: a first event of 1000 sets the baseline and reports nothing; a later 1005 reports 5
    // and moves the baseline to 1005.
    if (isFirstEvent) {
      previousStepCount = sensorSteps
      isFirstEvent = false
    } else {
      val newSteps = sensorSteps - previousStepCount
      if (newSteps > 0) {
        callback.onNewStepsReceived(newSteps)
      } else {
        Log.w("PedometerStepsProvider", "Incorrect steps value: newSteps=$newSteps")
      }
      // The baseline always ends equal to the latest sensor value, including after a zero or
      // negative difference.
      previousStepCount += newSteps
    }
  }

  override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
  }
}
