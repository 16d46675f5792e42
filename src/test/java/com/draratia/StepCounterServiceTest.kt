/*
 * Robolectric tests of the service on its own. They cover how step counter and accelerometer
 * readings become StepEvent events and notification text, how a recreated service restores its
 * history and pending steps from storage, and how a start with no params anywhere stops it. They
 * also check that a new StepCounterRepository reads the history and params an earlier one saved.
 */
package com.draratia

import android.app.Service
import android.hardware.Sensor
import com.draratia.data.ServiceParams
import com.draratia.repository.StepCounterRepository
import com.draratia.service.StepCounterService
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StepCounterServiceTest {
  @get:Rule
  val host = StepCounterHost()

  @Test
  fun pedometerReportsIncrementsFromItsBaseline() {
    // 100 sets the baseline and emits nothing; 103 emits 3; a repeated 103 emits nothing; 90 drops
    // below and is taken as a new baseline without counting; 95 then adds 5, which gives a running
    // total of 8.
    val sensor = host.startServiceWith(Sensor.TYPE_STEP_COUNTER)
    host.sendReading(sensor, 100f)
    host.sendReading(sensor, 103f)
    host.sendReading(sensor, 103f)
    host.sendReading(sensor, 90f)
    host.sendReading(sensor, 95f)

    // drop(1) skips the ServiceStarted event.
    assertEquals(listOf("StepEvent" to 3, "StepEvent" to 8), host.events.drop(1))
    assertEquals("8 steps today", host.notificationText())
  }

  @Test
  fun accelerometerCountsOnePeakPer350Millis() {
    val sensor = host.startServiceWith(Sensor.TYPE_ACCELEROMETER)
    // A resting reading of about 9.81 counts no step.
    host.sendReading(sensor, 0f, 0f, 9.81f)
    assertEquals(1, host.events.size)

    // 13 counts one step; 16 follows with no time advanced, so it falls inside 350 ms and is not
    // counted.
    host.sendReading(sensor, 0f, 0f, 13f)
    host.sendReading(sensor, 0f, 0f, 16f)
    assertEquals(listOf("StepEvent" to 1), host.events.drop(1))
  }

  @Test
  fun serviceCreatedAgainRestoresItsStateAndParams() {
    val sensor = host.startServiceWith(Sensor.TYPE_STEP_COUNTER)
    // 10 to 15 flushes 5 into the history, and 17 leaves 2 pending when the service is destroyed.
    host.sendReading(sensor, 10f)
    host.sendReading(sensor, 15f)
    ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
    host.sendReading(sensor, 17f)
    val history = StepCounterService.getInstance()!!.getStepByTime().toMap()
    StepCounterService.getInstance()!!.onDestroy()

    // The restart's intent carries no params: they come from storage.
    val restarted = Robolectric.buildService(StepCounterService::class.java).create().startCommand(0, 1)
    // The restart shows 7 steps: the 5 restored from the history plus the 2 restored as pending.
    assertEquals("7 steps today", host.notificationText())
    assertEquals(history, restarted.get().getStepByTime())
    restarted.destroy()
    assertEquals(history.keys.single(), StepCounterRepository(host.app).lastUpdateTime)
  }

  @Test
  fun startWithNoParamsAnywhereStopsItself() {
    // With no intent and no stored params, the start returns START_NOT_STICKY and the service
    // stops itself.
    val service = Robolectric.buildService(StepCounterService::class.java).create().get()
    assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1))
    assertTrue(shadowOf(service).isStoppedBySelf)
  }

  @Test
  fun historyAndParamsSurviveANewRepository() {
    val params = ServiceParams("Paused", "Walking", "Not counting", "{steps} steps")
    StepCounterRepository(host.app).apply {
      saveStepByTime(sortedMapOf(1_000L to 4, 2_000L to 9))
      saveServiceParams(params)
    }
    // A fresh repository over the same app reads back equal history and params.
    val reopened = StepCounterRepository(host.app)
    assertEquals(sortedMapOf(1_000L to 4, 2_000L to 9), reopened.stepByTime)
    assertEquals(params, reopened.getServiceParams())
  }
}
