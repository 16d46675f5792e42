// Robolectric shadow, a stand-in for React Native's Arguments: its maps are native (JNI) objects
// that cannot load on the JVM. This gives React Native's own Java-only map.
package shadows

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = Arguments::class, isInAndroidSdk = false)
class ShadowArguments {
  companion object {
    @JvmStatic
    @Implementation
    fun createMap(): WritableMap = JavaOnlyMap()
  }
}
