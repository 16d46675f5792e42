/*
 * Persists the step service's state in one private SharedPreferences file: the pending step count,
 * the last update time, a timestamp-keyed map of step counts stored as Gson JSON, and the service
 * parameters as JSON. Getters read from preferences on every access and fall back to defaults when
 * a key is missing; every save is an asynchronous apply.
 */
package com.draratia.repository

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.draratia.data.ServiceParams
import java.util.SortedMap

class StepCounterRepository(context: Context) {

  private val sharedPreferences: SharedPreferences =
    context.getSharedPreferences("StepCounterServicePrefs", Context.MODE_PRIVATE)
  val lastStepCount: Int
    get () = sharedPreferences.getInt("lastStepCount", 0)

  /**
   * Falls back to the current time, not zero, when nothing has been saved yet.
   */
  val lastUpdateTime: Long
    get() = sharedPreferences.getLong("lastUpdateTime", System.currentTimeMillis())

  val stepByTime: SortedMap<Long, Int>
    get() {
      val json = sharedPreferences.getString("stepByTime", null) ?: return sortedMapOf()
      // The TypeToken keeps the generic key and value types, so the JSON object's keys are read
      // back as Long timestamps rather than strings.
      val type = object : TypeToken<SortedMap<Long, Int>>() {}.type

      return Gson().fromJson(json, type)
    }

  fun saveLastStepCount(lastStepCount: Int) {
    // Negative counts are stored as 0, so -3 is saved as 0.
    sharedPreferences.edit().putInt("lastStepCount", 0.coerceAtLeast(lastStepCount)).apply()
  }

  fun saveLastUpdateTime(lastUpdateTime: Long) {
    sharedPreferences.edit().putLong("lastUpdateTime", lastUpdateTime).apply()
  }

  fun saveStepByTime(stepByTime: SortedMap<Long, Int>) {
    val json = Gson().toJson(stepByTime)
    sharedPreferences.edit().putString("stepByTime", json).apply()
  }

  fun saveServiceParams(params: ServiceParams) {
    val json = Gson().toJson(params)
    sharedPreferences.edit().putString("serviceParams", json).apply()
  }

  fun getServiceParams(): ServiceParams? {
    val json = sharedPreferences.getString("serviceParams", null) ?: return null
    return Gson().fromJson(json, ServiceParams::class.java)
  }
}
