/*
 * Holds the last context passed to initialize, which StepCounterModule sets, so EventEmitter can
 * reach it.
 */
package com.draratia

import com.facebook.react.bridge.ReactApplicationContext

object ReactContextSingleton {
  private var reactContext: ReactApplicationContext? = null

  fun initialize(reactContext: ReactApplicationContext) {
    this.reactContext = reactContext
  }

  fun getReactContext(): ReactApplicationContext? {
    return reactContext
  }
}
