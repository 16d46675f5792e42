/*
 * Robolectric tests of the module's JavaScript calls while a step counter service runs as Android
 * would run it. The host starts the service from the intent the module sent, feeds step counter
 * readings, and idles the main looper five seconds at a time so pending steps move into the
 * history. The tests then check the notification, the emitted events, the history the module
 * returns and what StepCounterRepository stores. The last test checks that data calls are rejected
 * when no service exists.
 */
package com.draratia

import android.app.Notification
import android.hardware.Sensor
import com.draratia.repository.StepCounterRepository
import com.draratia.service.StepCounterService
import com.facebook.react.bridge.ReadableMap
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StepCounterModuleTest {
  @get:Rule
  val host = StepCounterHost()
  private val js get() = host.module
  /**
   * One day in milliseconds, used to seed an entry from yesterday.
   */
  private val dayMillis = TimeUnit.DAYS.toMillis(1)

  /**
   * Writes a time-to-steps history before the service starts; the total test shows the service
   * counts it as history.
   */
  private fun seedHistory(vararg entries: Pair<Long, Int>) =
    StepCounterRepository(host.app).saveStepByTime(sortedMapOf(*entries))

  @Test
  fun startServiceRunsInForegroundWithTodaysSteps() {
    js.startService(host.params())
    // get returns the service after create and one start command.
    val service = host.runStartedService().get()

    val notification = shadowOf(service).lastForegroundNotification
    assertEquals("Walking", notification.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("0 steps today", notification.extras.getString(Notification.EXTRA_TEXT))
    val opens = shadowOf(notification.contentIntent).savedIntent
    assertEquals("com.velvito.MainActivity", opens.component?.className)
    // Starting emits exactly one event, ServiceStarted with no payload.
    assertEquals(listOf("ServiceStarted" to null), host.events)
    // The params are stored at start; the service test shows a restart reads them from there.
    assertEquals("Walking", StepCounterRepository(host.app).getServiceParams()?.actionTitle)
  }

  @Test
  fun stopServiceEndsItAndStoresSteps() {
    val sensor = host.addSensor(Sensor.TYPE_STEP_COUNTER)
    js.startService(host.params())
    val service = host.runStartedService()
    // Readings 100 and 104 leave 4 pending; the five second flush moves those 4 into the history,
    // then 106 leaves 2 pending.
    host.sendReading(sensor, 100f)
    host.sendReading(sensor, 104f)
    ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
    host.sendReading(sensor, 106f)

    js.stopService()
    // stopService only sends the stop; the test then runs the destroy itself, as Android would.
    assertEquals(StepCounterService::class.java.name, shadowOf(host.app).nextStoppedService.component?.className)
    service.destroy()

    val stored = StepCounterRepository(host.app)
    // The 2 pending steps are stored as lastStepCount and not added to the history, which keeps
    // the single flushed entry of 4.
    assertEquals(2, stored.lastStepCount)
    assertEquals(listOf(4), stored.stepByTime.values.toList())
    assertEquals(stored.stepByTime.firstKey(), stored.lastUpdateTime)
    assertEquals("ServiceStopped" to null, host.events.last())
  }

  @Test
  fun isServiceRunningWhileTheServiceExists() {
    assertEquals(false, host.ask(js::isServiceRunning).value)
    js.startService(host.params())
    val service = host.runStartedService()
    assertEquals(true, host.ask(js::isServiceRunning).value)
    service.destroy()
    assertEquals(false, host.ask(js::isServiceRunning).value)
  }

  @Test
  fun pendingStepsMoveEveryFiveSecondsIntoTheHistory() {
    val sensor = host.startServiceWith(Sensor.TYPE_STEP_COUNTER)
    // A flush with nothing pending adds no entry.
    ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
    assertEquals(0, (host.ask(js::getStepByTime).value as ReadableMap).toHashMap().size)

    // 50, 53 and 57 give 7 pending steps; the second flush adds no second entry because nothing is
    // pending by then.
    host.sendReading(sensor, 50f)
    host.sendReading(sensor, 53f)
    host.sendReading(sensor, 57f)
    ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
    ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)

    // ReadableMap keys are strings, so the time is parsed back to a Long; the value is read as a
    // Number whatever numeric type the map holds.
    val byTime = (host.ask(js::getStepByTime).value as ReadableMap).toHashMap()
    assertEquals(1, byTime.size)
    assertEquals(7, (byTime.values.single() as Number).toInt())
    val time = byTime.keys.single().toLong()
    assertEquals(time, StepCounterRepository(host.app).stepByTime.firstKey())
  }

  @Test
  fun totalForTodayLeavesOutEarlierDaysAndAddsPendingSteps() {
    val now = System.currentTimeMillis()
    // Yesterday's 40 are left out: the total is today's seeded 12 plus the 3 pending from 10 to
    // 13, which gives 15.
    seedHistory(now - dayMillis to 40, now to 12)
    val sensor = host.startServiceWith(Sensor.TYPE_STEP_COUNTER)
    host.sendReading(sensor, 10f)
    host.sendReading(sensor, 13f)

    assertEquals(15, host.ask(js::getTotalStepsForToday).value)
  }

  @Test
  fun deletePreviousDaysStatsKeepsTodayAndStoresIt() {
    val now = System.currentTimeMillis()
    // Local midnight today; startOfDay - 1 is the last millisecond of yesterday, so it is deleted
    // while startOfDay itself is kept.
    val startOfDay = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    seedHistory(now - dayMillis to 40, startOfDay - 1 to 9, startOfDay to 3, now to 12)
    host.startServiceWith(Sensor.TYPE_STEP_COUNTER)

    val answer = host.ask(js::deletePreviousDaysStats)

    assertEquals(1, answer.answers)
    assertNull(answer.rejection)
    val kept = sortedMapOf(startOfDay to 3, now to 12)
    // Both the running service's history and the stored one lose the earlier days.
    assertEquals(kept, StepCounterService.getInstance()?.getStepByTime())
    assertEquals(kept, StepCounterRepository(host.app).stepByTime)
  }

  @Test
  fun sensorInfoNamesTheSensorInUse() {
    // With both sensors present, the step counter is chosen and reported as PEDOMETER.
    host.addSensor(Sensor.TYPE_ACCELEROMETER)
    host.startServiceWith(Sensor.TYPE_STEP_COUNTER)
    assertEquals("PEDOMETER", (host.ask(js::getSensorInfo).value as ReadableMap).getString("type"))
  }

  @Test
  fun sensorInfoFallsBackToTheAccelerometerOrNull() {
    host.addSensor(Sensor.TYPE_ACCELEROMETER)
    js.startService(host.params())
    val service = host.runStartedService()
    assertEquals("ACCELEROMETER", (host.ask(js::getSensorInfo).value as ReadableMap).getString("type"))
    service.destroy()

    shadowOf(host.sensorManager).removeSensor(host.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
    // With no sensor at all the service still runs, and getSensorInfo resolves null once instead
    // of rejecting.
    js.startService(host.params())
    host.runStartedService()
    val answer = host.ask(js::getSensorInfo)
    assertEquals(1, answer.answers)
    assertNull(answer.value)
  }

  @Test
  fun dataCallsRejectWhileNoServiceRuns() {
    // Each call rejects with the code SERVICE_NOT_FOUND while no service instance exists.
    val calls = listOf(js::getStepByTime, js::getTotalStepsForToday, js::deletePreviousDaysStats, js::getSensorInfo)
    for (call in calls) {
      assertEquals("SERVICE_NOT_FOUND", host.ask(call).rejection)
    }
  }
}
