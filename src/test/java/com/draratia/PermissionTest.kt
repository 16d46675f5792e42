/*
 * Robolectric tests of the module's permission calls, run against the activity that the init block
 * makes the context's current one. Each get call resolves a map whose isGranted and isRationale
 * flags state turns into a pair. Each request call either asks that activity for permissions or
 * starts a system screen for result, and its promise stays unanswered until the host resumes. The
 * last test shows a request answered at once when nothing needs asking.
 */
package com.draratia

import android.Manifest
import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PermissionTest {
  @get:Rule
  val host = StepCounterHost()
  private val js get() = host.module
  /**
   * setup takes the activity through create, start and resume, so it can ask for permissions and
   * start activities for result.
   */
  private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

  /**
   * Runs before every test, so each request below goes through this activity; its shadow is where
   * the tests read what was asked or started.
   */
  init {
    host.context.onHostResume(activity)
  }

  /**
   * Fails the test if the promise was rejected or resolved without a map, since the cast then
   * throws.
   */
  private fun state(answer: StepCounterHost.Answer): Pair<Boolean, Boolean> {
    val map = answer.value as ReadableMap
    return map.getBoolean("isGranted") to map.getBoolean("isRationale")
  }

  /** The request asks for [permissions]; it is answered on the next host resume, and only once. */
  private fun assertAnsweredOnceOnResume(request: (Promise) -> Unit, permissions: List<String>) {
    // Right after the request the promise is still pending: zero answers.
    val answer = host.ask(request)
    assertEquals(permissions, shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    assertEquals(0, answer.answers)

    // Granting and resuming twice checks that the pending promise is answered by the first resume
    // and dropped, so the count stays at one.
    shadowOf(host.app).grantPermissions(*permissions.toTypedArray())
    host.context.onHostResume(activity)
    host.context.onHostResume(activity)
    assertEquals(1, answer.answers)
    assertEquals(true to false, state(answer))
  }

  @Test
  fun activityRequestAsksForSensorsAndIsAnsweredOnResume() {
    assertEquals(false to false, state(host.ask(js::getActivityPermission)))
    assertAnsweredOnceOnResume(
      js::requestActivityPermission,
      listOf(Manifest.permission.BODY_SENSORS, Manifest.permission.ACTIVITY_RECOGNITION)
    )
  }

  @Test
  fun activityRationaleOnlyWhenEveryPermissionCallsForIt() {
    // The rationale flag goes true only when both BODY_SENSORS and ACTIVITY_RECOGNITION call for
    // it; BODY_SENSORS alone still gives false.
    val packageManager = shadowOf(host.app.packageManager)
    packageManager.setShouldShowRequestPermissionRationale(Manifest.permission.BODY_SENSORS, true)
    assertEquals(false to false, state(host.ask(js::getActivityPermission)))

    packageManager.setShouldShowRequestPermissionRationale(Manifest.permission.ACTIVITY_RECOGNITION, true)
    assertEquals(false to true, state(host.ask(js::getActivityPermission)))
  }

  @Test
  fun fgsRequestAsksForNotificationsAndIsAnsweredOnResume() {
    assertEquals(false to false, state(host.ask(js::getFgsPermission)))
    assertAnsweredOnceOnResume(js::requestFgsPermission, listOf(Manifest.permission.POST_NOTIFICATIONS))

    // Below Android 13 there is nothing to ask for: answered at once, and not again on resume.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.S_V2)
    // A second host with its own context and module, resumed with the same activity, runs under
    // the lowered SDK_INT.
    val older = StepCounterHost()
    older.context.onHostResume(activity)
    val answer = older.ask(older.module::requestFgsPermission)
    older.context.onHostResume(activity)
    assertEquals(1, answer.answers)
    assertEquals(true to false, state(answer))
  }

  @Test
  fun batteryRequestOpensTheSystemRequestForThisPackage() {
    // Not exempt from battery optimizations resolves isGranted false with isRationale true.
    assertEquals(false to true, state(host.ask(js::getBatteryPermission)))

    val answer = host.ask(js::requestBatteryPermission)
    // The request is started for result from the activity, addressed to this package through a
    // package: URI.
    val request = shadowOf(activity).nextStartedActivityForResult.intent
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
    assertEquals("package:com.velvito", request.dataString)
    assertEquals(0, answer.answers)

    // The general battery settings screen is found among the application's started activities and
    // answers no promise.
    js.openBatteryPermission()
    assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(host.app).nextStartedActivity.action)
  }

  @Test
  fun batteryRequestIsAnsweredAtOnceWhenAlreadyExempt() {
    val powerManager = host.app.getSystemService(Context.POWER_SERVICE) as PowerManager
    // Once the package is exempt, the request resolves at once with both flags true and starts no
    // screen.
    shadowOf(powerManager).setIgnoringBatteryOptimizations(host.app.packageName, true)

    val answer = host.ask(js::requestBatteryPermission)
    assertEquals(1, answer.answers)
    assertEquals(true to true, state(answer))
    assertEquals(null, shadowOf(activity).nextStartedActivityForResult)
  }
}
