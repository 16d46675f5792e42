/*
 * Exposes the step counter to JavaScript as the native module StepCounter. Start and stop calls
 * send an intent to StepCounterService. Step, sensor and cleanup calls reach the service through
 * its static instance and reject with SERVICE_NOT_FOUND when there is none. Permission calls go to
 * three managers and resolve with isGranted and isRationale flags. Creating the module stores the
 * React context in ReactContextSingleton, so that later events can be emitted.
 */
package com.draratia

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Build
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.draratia.data.PermissionsInfo
import com.draratia.data.ServiceParams
import com.draratia.permission.ActivityPermissionManager
import com.draratia.permission.BatteryPermissionManager
import com.draratia.permission.FgsPermissionManager
import com.draratia.service.StepCounterService
import java.util.SortedMap

class StepCounterModule(
  private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {

  private var listenerCount = 0

  init {
    // Until this runs, ReactContextSingleton holds no context, and EventEmitter drops every event.
    ReactContextSingleton.initialize(reactContext)
  }

  override fun getName(): String {
    return NAME
  }

  @ReactMethod
  fun startService(params: ReadableMap) {
    // ServiceParams is put into the intent extras, so it has to be Parcelable or Serializable for
    // this putExtra call to compile.
    val serviceParams = convertReadableMapToServiceParams(params)
    val serviceIntent = Intent(reactContext, StepCounterService::class.java).apply {
      putExtra("serviceParams", serviceParams)
    }

    // From API 26 the service must be started as a foreground service, and the system then
    // requires it to call startForeground promptly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      reactContext.startForegroundService(serviceIntent)
    } else {
      reactContext.startService(serviceIntent)
    }
  }

  @ReactMethod
  fun stopService() {
    val serviceIntent = Intent(reactContext, StepCounterService::class.java)
    reactContext.stopService(serviceIntent)
  }

  @ReactMethod
  fun isServiceRunning(promise: Promise) {
    // Resolves with the Boolean from the private overload below.
    promise.resolve(isServiceRunning(StepCounterService::class.java))
  }

  @ReactMethod
  fun requestActivityPermission(promise: Promise) {
    // The promise is resolved inside the callback, so it stays pending until the manager calls it.
    activityPermissionManager.requestPermission { permissionsInfo ->
      promise.resolve(convertPermissionsInfoToReadableMap(permissionsInfo))
    }
  }

  @ReactMethod
  fun getActivityPermission(promise: Promise) {
    // Unlike the request methods, this resolves at once with the manager's current state.
    promise.resolve(convertPermissionsInfoToReadableMap(activityPermissionManager.getPermission()))
  }

  @ReactMethod
  fun requestFgsPermission(promise: Promise) {
    fgsPermissionManager.requestPermission { permissionsInfo ->
      promise.resolve(convertPermissionsInfoToReadableMap(permissionsInfo))
    }
  }

  @ReactMethod
  fun getFgsPermission(promise: Promise) {
    promise.resolve(convertPermissionsInfoToReadableMap(fgsPermissionManager.getPermission()))
  }

  @ReactMethod
  fun requestBatteryPermission(promise: Promise) {
    batteryPermissionManager.requestPermission { permissionsInfo ->
      promise.resolve(convertPermissionsInfoToReadableMap(permissionsInfo))
    }
  }

  @ReactMethod
  fun getBatteryPermission(promise: Promise) {
    promise.resolve(convertPermissionsInfoToReadableMap(batteryPermissionManager.getPermission()))
  }

  @ReactMethod
  fun openBatteryPermission() {
    batteryPermissionManager.openSettings()
  }

  @ReactMethod
  fun getStepByTime(promise: Promise) {
    val stepCounterService = StepCounterService.getInstance()
    if (stepCounterService != null) {
      // The sorted map from timestamps to steps becomes a JS object keyed by timestamp strings.
      promise.resolve(convertStepsMapToReadableMap(stepCounterService.getStepByTime()))
    } else {
      promise.reject("SERVICE_NOT_FOUND", "StepCounterService not found.")
    }
  }

  @ReactMethod
  fun getTotalStepsForToday(promise: Promise) {
    val stepCounterService = StepCounterService.getInstance()
    if (stepCounterService != null) {
      promise.resolve(stepCounterService.getTotalStepsForToday())
    } else {
      promise.reject("SERVICE_NOT_FOUND", "StepCounterService not found.")
    }
  }

  @ReactMethod
  fun deletePreviousDaysStats(promise: Promise) {
    val stepCounterService = StepCounterService.getInstance()
    if (stepCounterService != null) {
      stepCounterService.deletePreviousDaysStats()
      // Resolves with null only after the deletion call returns, so JavaScript can await
      // completion.
      promise.resolve(null)
    } else {
      promise.reject("SERVICE_NOT_FOUND", "StepCounterService not found.")
    }
  }

  @ReactMethod
  fun getSensorInfo(promise: Promise) {
    val stepCounterService = StepCounterService.getInstance()
    if (stepCounterService != null) {
      val sensorInfo = stepCounterService.getSensorInfo()
      // A null sensor resolves with null rather than rejecting, which keeps "no sensor" apart from
      // "no service".
      if (sensorInfo != null) {
        val sensorInfoMap = Arguments.createMap()
        // Only the sensor type is sent, converted with toString.
        sensorInfoMap.putString("type", sensorInfo.type.toString())
        promise.resolve(sensorInfoMap)
      } else {
        promise.resolve(null)
      }
    } else {
      promise.reject("SERVICE_NOT_FOUND", "StepCounterService not found.")
    }
  }

  @ReactMethod
  fun addListener(eventName: String) {
    // Keep: Required for RN built in Event Emitter Calls. Not used.
  }

  @ReactMethod
  fun removeListeners(count: Int) {
    // Keep: Required for RN built in Event Emitter Calls. Not used.
  }

  /**
   * Keys become decimal strings because JS object keys are strings; for example, key 3600000 with
   * 42 steps becomes "3600000": 42.
   */
  private fun convertStepsMapToReadableMap(stepsMap: SortedMap<Long, Int>): ReadableMap {
    val writableMap = Arguments.createMap()

    // Iterates over a copied key list and skips any entry whose value is null.
    for (timestamp in stepsMap.keys.toList()) {
      val steps = stepsMap[timestamp]
      if (steps != null) {
        writableMap.putInt(timestamp.toString(), steps)
      }
    }

    return writableMap
  }

  private fun convertReadableMapToServiceParams(params: ReadableMap): ServiceParams {
    // Maps the four JS keys one to one onto ServiceParams fields of the same names.
    return ServiceParams(
      noActionTitle = params.getString("noActionTitle"),
      actionTitle = params.getString("actionTitle"),
      noActionDescription = params.getString("noActionDescription"),
      actionDescription = params.getString("actionDescription")
    )
  }

  private fun convertPermissionsInfoToReadableMap(permissions: PermissionsInfo): ReadableMap {
    val writableMap = Arguments.createMap()
    writableMap.putBoolean("isGranted", permissions.isGranted)
    writableMap.putBoolean("isRationale", permissions.isRationale)
    return writableMap
  }

  private fun isServiceRunning(serviceClass: Class<*>): Boolean {
    // getRunningServices is deprecated from API 26, so there the service's static instance is
    // checked instead; serviceClass is used only on older versions.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val service = StepCounterService.getInstance()
      if (service != null) {
        return true
      }
    } else {
      val manager = reactContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
      // Integer.MAX_VALUE asks for every running service the manager will report, which are then
      // matched by class name.
      val services = manager.getRunningServices(Integer.MAX_VALUE)

      if (services.isNotEmpty()) {
        for (service in services) {
          if (service.service.className == serviceClass.name) {
            return true
          }
        }
      }
    }

    return false
  }

  /**
   * These initialize after the init block, in declaration order, but before JavaScript can call
   * any React method; each manager gets the React context.
   */
  private val activityPermissionManager: ActivityPermissionManager = ActivityPermissionManager(reactContext)
  private val fgsPermissionManager: FgsPermissionManager = FgsPermissionManager(reactContext)
  private val batteryPermissionManager: BatteryPermissionManager = BatteryPermissionManager(reactContext)

  companion object {
    // getName returns this value, so JavaScript looks the module up as StepCounter.
    const val NAME = "StepCounter"
  }
}
