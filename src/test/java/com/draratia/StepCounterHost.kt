package com.draratia

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import com.draratia.service.StepCounterService
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.Promise
import java.lang.reflect.Proxy
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/**
 * Plays the parts that React Native and Android play around the module on the JVM: the context
 * React Native hands modules (with an active instance that records emitted events), the module
 * from StepCounterPackage, promises, and services and sensors as Android runs them.
 */
class StepCounterHost(private val onEvent: (String, Any?) -> Unit = { _, _ -> }) : ExternalResource() {
  val app: Application = RuntimeEnvironment.getApplication()
  val events = mutableListOf<Pair<String, Any?>>()
  val context = object : BridgeReactContext(app) {
    override fun hasActiveReactInstance() = true

    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
      jsInterface.cast(Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, method, args ->
        if (method.name == "emit") {
          val (name, payload) = args[0] as String to args.getOrNull(1)
          events += name to payload
          onEvent(name, payload)
        }
        null
      })
  }
  val module = StepCounterPackage().createNativeModules(context).single() as StepCounterModule
  val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager

  fun params() = JavaOnlyMap.of(
    "noActionTitle", "Paused", "actionTitle", "Walking",
    "noActionDescription", "Not counting", "actionDescription", "{steps} steps today"
  )

  fun addSensor(type: Int): Sensor =
    ShadowSensor.newInstance(type).also { shadowOf(sensorManager).addSensor(it) }

  fun sendReading(sensor: Sensor, vararg values: Float) {
    shadowOf(sensorManager).sendSensorEventToListeners(
      SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build()
    )
  }

  /** JavaScript starts the service on a device with a sensor of [type]; returns the sensor. */
  fun startServiceWith(type: Int): Sensor {
    val sensor = addSensor(type)
    module.startService(params())
    runStartedService()
    return sensor
  }

  /** The text of the service's notification as it is shown now. */
  fun notificationText(): String? = shadowOf(app.getSystemService(NotificationManager::class.java))
    .getNotification(1).extras.getString(Notification.EXTRA_TEXT)

  /** Starts the service from the intent the module sent, as Android does. */
  fun runStartedService(): ServiceController<StepCounterService> {
    val intent = shadowOf(app).nextStartedService
    return Robolectric.buildService(StepCounterService::class.java, intent).create().startCommand(0, 1)
  }

  /** A service left running would stay the module's instance in the next test. */
  override fun after() {
    StepCounterService.getInstance()?.onDestroy()
  }

  /** What JavaScript receives from one promise. */
  class Answer {
    var answers = 0
    var value: Any? = null
    var rejection: String? = null
  }

  fun ask(call: (Promise) -> Unit): Answer {
    val answer = Answer()
    call(Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, method, args ->
      answer.answers++
      if (method.name == "resolve") answer.value = args[0] else answer.rejection = args[0] as? String
      null
    } as Promise)
    return answer
  }
}
