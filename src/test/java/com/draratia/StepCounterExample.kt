package com.draratia

import android.hardware.Sensor
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The start: plays the app's JavaScript caller, which cannot run on the JVM, and prints what it
 * receives. Run with `mvn test -Dtest=StepCounterExample`; it asserts nothing and is no test.
 */
@RunWith(RobolectricTestRunner::class)
class StepCounterExample {
  @Test
  fun run() {
    val host = StepCounterHost { name, payload -> println("event $name: $payload") }
    val js = host.module
    fun print(call: String, answer: StepCounterHost.Answer) =
      println("$call -> " + (answer.rejection?.let { "rejected $it" } ?: answer.value))

    // The device has a step counter.
    val stepCounter = host.addSensor(Sensor.TYPE_STEP_COUNTER)
    js.startService(host.params())
    val service = host.runStartedService()

    for (total in listOf(1000f, 1004f, 1010f)) host.sendReading(stepCounter, total)
    ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
    for (total in listOf(1013f, 1020f)) host.sendReading(stepCounter, total)
    println("notification: " + host.notificationText())

    print("isServiceRunning", host.ask(js::isServiceRunning))
    print("getSensorInfo", host.ask(js::getSensorInfo))
    print("getTotalStepsForToday", host.ask(js::getTotalStepsForToday))
    print("getStepByTime", host.ask(js::getStepByTime))
    print("getActivityPermission", host.ask(js::getActivityPermission))
    print("getFgsPermission", host.ask(js::getFgsPermission))
    print("getBatteryPermission", host.ask(js::getBatteryPermission))

    js.stopService()
    shadowOf(host.app).nextStoppedService?.let { service.destroy() }
    print("isServiceRunning", host.ask(js::isServiceRunning))
    print("getTotalStepsForToday", host.ask(js::getTotalStepsForToday))
  }
}
