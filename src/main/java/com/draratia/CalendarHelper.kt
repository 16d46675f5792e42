package com.draratia

import java.util.Calendar

/**
 * Day boundaries in local time, used to tell today's steps from earlier days.
 */
class CalendarHelper {
  /**
   * 00:00:00.000 of the current day.
   */
  fun getStartOfDay(): Calendar {
    return Calendar.getInstance().apply {
      set(Calendar.HOUR_OF_DAY, 0)
      set(Calendar.MINUTE, 0)
      set(Calendar.SECOND, 0)
      set(Calendar.MILLISECOND, 0)
    }
  }
}
