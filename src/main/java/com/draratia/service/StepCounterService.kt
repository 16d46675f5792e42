/*
 * Runs a foreground service that counts steps from the first available sensor provider. It shows
 * them in a notification and emits events through EventEmitter. New steps collect in a pending
 * counter. Every 5 seconds a handler loop moves that counter into a timestamp-keyed map and
 * persists it. Today's total is the sum of today's map entries plus the pending count.
 * onStartCommand must set serviceParams before any notification is built, and onDestroy saves the
 * state that onCreate restores from the repository.
 */
package com.draratia.service

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.hardware.SensorManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.util.Log
import com.draratia.CalendarHelper
import com.draratia.EventEmitter
import com.draratia.NotificationHandler
import com.draratia.data.ServiceParams
import com.draratia.repository.StepCounterRepository
import java.util.SortedMap

class StepCounterService : Service(), StepCallback {
  private var stepsProvider: StepsProvider? = null
  /**
   * Steps received since the last backup; these are not yet in stepByTime.
   */
  private var lastTrackedPeriodSteps = 0
  private val calendarHelper = CalendarHelper()
  /**
   * Maps the millisecond time of each backup to the steps counted in the period before it.
   */
  private var stepByTime: SortedMap<Long, Int> = sortedMapOf()
  private var lastUpdateTime = System.currentTimeMillis()
  private var serviceIsRun = false
  private val intervalMillis: Long = 5000 // 5000 мс = 5 секунд
  private val handler = Handler()

  private lateinit var serviceParams: ServiceParams
  private lateinit var notificationHandler: NotificationHandler
  private lateinit var stepCounterRepository: StepCounterRepository

  private val backupRunnable = object : Runnable {
    override fun run() {
      backup()
      handler.postDelayed(this, intervalMillis)
    }
  }

  companion object {
    /**
     * Set in onCreate and cleared in onDestroy, so callers get null while no service instance is
     * alive.
     */
    private var instance: StepCounterService? = null

    fun getInstance(): StepCounterService? = instance
  }

  override fun onCreate() {
    super.onCreate()
    instance = this

    stepCounterRepository = StepCounterRepository(this)

    // Восстанавливаем сохраненные данные
    lastTrackedPeriodSteps = stepCounterRepository.lastStepCount
    lastUpdateTime = stepCounterRepository.lastUpdateTime
    stepByTime = stepCounterRepository.stepByTime

    notificationHandler = NotificationHandler(this)
    val sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager

    val providers = listOf(
      PedometerStepsProviderImpl(this),
      AccelerometerStepsProviderImpl(this)
    )

    // initialize runs on each candidate in order until one reports a sensor. The accelerometer is
    // therefore set up only when no step counter exists. If neither sensor exists, stepsProvider
    // stays null and no steps arrive.
    stepsProvider = providers.firstOrNull {
      it.initialize(sensorManager)
      it.isSensorExist()
    }

    // Starts the 5-second backup loop; the runnable reposts itself until onDestroy removes it.
    handler.postDelayed(backupRunnable, intervalMillis)
  }

  private fun getServiceParamsFromIntentOrRepository(intent: Intent?): ServiceParams? {
    @Suppress("DEPRECATION")
    val params = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      intent?.getParcelableExtra("serviceParams", ServiceParams::class.java)
    } else {
      intent?.getParcelableExtra("serviceParams")
    }

    // A restart with a null intent reaches this branch, so the params saved by an earlier start
    // are used instead.
    if (params == null) {
      val restoredParams = stepCounterRepository.getServiceParams()
      if (restoredParams == null) {
        return null
      }
      Log.d("StepCounterService", "Params were not found in intent, restored from repository.")
      return restoredParams
    }

    return params
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val params = getServiceParamsFromIntentOrRepository(intent)
    // Without params no notification can be built, so the service stops itself and asks not to be
    // recreated.
    if (params == null) {
      Log.e("StepCounterService", "onStartCommand has received null params.")
      stopSelf(startId)
      return START_NOT_STICKY
    }

    // Отметить, что сервис запущен
    serviceIsRun = true

    stepCounterRepository.saveServiceParams(params)
    serviceParams = params

    // serviceParams must already be assigned here, because building the notification reads it.
    startForeground(notificationHandler.notificationId, createNotificationsWithSteps())

    sendServiceStartedToJS()

    return START_STICKY
  }

  override fun onDestroy() {
    super.onDestroy()
    instance = null

    sendServiceStoppedToJS()

    // Сохраняем данные в хранилище
    stepCounterRepository.saveLastStepCount(lastTrackedPeriodSteps)
    stepCounterRepository.saveLastUpdateTime(lastUpdateTime)
    stepCounterRepository.saveStepByTime(stepByTime)

    lastTrackedPeriodSteps = 0
    stepsProvider?.stop()


    handler.removeCallbacks(backupRunnable)
  }

  override fun onBind(intent: Intent): IBinder? {
    return null
  }

  override fun onNewStepsReceived(newSteps: Int) {
    // Обрабатываем изменение данных с датчика шагов
    if (newSteps < 0) {
      Log.e("StepCounterService", "Error: negative number of steps received: $newSteps")
      return
    }

    // Steps are counted even before onStartCommand runs. The notification and step event are sent
    // only once the service is started, because building the notification needs serviceParams.
    lastTrackedPeriodSteps += newSteps

    if (serviceIsRun) {
      val notification = createNotificationsWithSteps()
      notificationHandler.showNotification(notification)
      sendStepsToJS(getTotalStepsForToday())
    }
  }

  private fun sendStepsToJS(steps: Int) {
    EventEmitter.emit("StepEvent", steps)
  }

  private fun sendServiceStartedToJS() {
    EventEmitter.emit("ServiceStarted", null)
  }

  private fun sendServiceStoppedToJS() {
    EventEmitter.emit("ServiceStopped", null)
  }

  // ************** PUBLIC METHODS *******************

  fun getStepByTime(): SortedMap<Long, Int> {
    return stepByTime
  }

  /**
   * Keeps only entries whose timestamp is at or after today's start, then persists the trimmed
   * map; the pending counter is left untouched.
   */
  fun deletePreviousDaysStats() {
    val currentDayStartTime = calendarHelper.getStartOfDay().timeInMillis

    // Удаляем все записи за прошедшие дни
    val iterator = stepByTime.entries.iterator()
    while (iterator.hasNext()) {
      val entry = iterator.next()
      if (entry.key < currentDayStartTime) {
        iterator.remove()
      }
    }

    stepCounterRepository.saveStepByTime(stepByTime)
  }

  fun getSensorInfo(): SensorInfo? {
    return stepsProvider?.let { SensorInfo(it.getSensorType()) }
  }

  private fun backup() {
    val currentUpdateTime = System.currentTimeMillis()
    // Skipping empty periods keeps idle intervals out of the map.
    if (lastTrackedPeriodSteps > 0) {
      stepByTime[currentUpdateTime] = lastTrackedPeriodSteps
      lastUpdateTime = currentUpdateTime
      lastTrackedPeriodSteps = 0
      stepCounterRepository.saveStepByTime(stepByTime)
    }

    Log.d("StepCounterService", stepByTime.toString())
  }

  fun getTotalStepsForToday(): Int {
    val currentDayStartTime = calendarHelper.getStartOfDay().timeInMillis

    // Example: entries of yesterday 100, today 09:00 20 and today 09:05 15, with 3 pending, give
    // 20 + 15 + 3 = 38.
    return stepByTime
      .filter { it.key >= currentDayStartTime }  // Фильтруем только записи за текущий день
      .values
      .filter { it > 0 }  // Фильтруем только положительные значения шагов
      .sum() + lastTrackedPeriodSteps.coerceAtLeast(0)
  }

  // ************** PRIVATE METHODS *******************

  private fun createNotificationsWithSteps(): Notification {
    // Формируем контент для нотификации
    val title: String = serviceParams.actionTitle ?:  ""
    val description = serviceParams.actionDescription ?: ""
    val stepsCount = getTotalStepsForToday().toString()

    // Every {steps} placeholder in the description is replaced with today's total.
    return notificationHandler.createNotification(title, description.replace("{steps}", stepsCount))
  }
}
