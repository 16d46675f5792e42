// Stand-in for react-native-bootsplash's RNBootSplash. The library is served only as Gradle
// sources whose resources need Android 12 attributes that Debian's aapt cannot link, so this
// keeps the one call MainActivity makes.
package com.zoontek.rnbootsplash

import android.app.Activity

object RNBootSplash {
  /**
   * Puts the boot theme on the activity before its views are made.
   */
  @JvmStatic
  fun init(activity: Activity, themeResId: Int) {
    activity.setTheme(themeResId)
  }
}
