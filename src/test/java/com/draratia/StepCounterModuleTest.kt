package com.draratia

import android.app.Notification
import com.draratia.repository.StepCounterRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StepCounterModuleTest {
  private val host = StepCounterHost()

  @Test
  fun startServiceRunsInForegroundWithTodaysSteps() {
    host.module.startService(host.params())
    val service = host.runStartedService().get()

    val notification = shadowOf(service).lastForegroundNotification
    assertEquals("Walking", notification.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("0 steps today", notification.extras.getString(Notification.EXTRA_TEXT))
    val opens = shadowOf(notification.contentIntent).savedIntent
    assertEquals("com.velvito.MainActivity", opens.component?.className)
    assertEquals(listOf("ServiceStarted" to null), host.events)
    assertEquals("Walking", StepCounterRepository(host.app).getServiceParams()?.actionTitle)
  }
}
