/*
 * Forwards named events with a payload to the JavaScript device event emitter, using the React
 * context stored in ReactContextSingleton.
 */
package com.draratia

import android.util.Log
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule

object EventEmitter {
  private fun getReactContext(): ReactApplicationContext? {
    return ReactContextSingleton.getReactContext()
  }
  fun emit(eventName: String, params: Any?) {
    val reactContext = getReactContext()
    // Without a stored context or an active React instance, the event is dropped with only a
    // warning.
    if (reactContext == null || !reactContext.hasActiveReactInstance()) {
      Log.w("EventEmitter", "ReactContext not initialized yet")
      return
    }
    val emitter = reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
    emitter?.emit(eventName, params)
  }
}
