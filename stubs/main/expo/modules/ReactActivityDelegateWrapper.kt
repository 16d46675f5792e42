// Stand-in for Expo's ReactActivityDelegateWrapper, which only Expo's Gradle autolinking builds.
// It is a plain ReactActivityDelegate for the same activity and the wrapped delegate's main
// component; Expo's lifecycle hooks are left out.
package expo.modules

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  @Suppress("UNUSED_PARAMETER") isNewArchitectureEnabled: Boolean,
  delegate: ReactActivityDelegate
) : ReactActivityDelegate(activity, delegate.mainComponentName)
