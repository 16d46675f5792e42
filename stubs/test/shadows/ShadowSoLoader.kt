// Robolectric shadow, a stand-in for SoLoader.init: it looks for native libraries in the app's
// native library dir, which a JVM run has not, and Robolectric starts MainApplication for every
// test. Nothing native is loaded here, so the call does nothing.
package shadows

import android.content.Context
import com.facebook.soloader.ExternalSoMapping
import com.facebook.soloader.SoLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = SoLoader::class, isInAndroidSdk = false)
class ShadowSoLoader {
  companion object {
    @JvmStatic
    @Implementation
    fun init(context: Context, externalSoMapping: ExternalSoMapping?) {
    }
  }
}
