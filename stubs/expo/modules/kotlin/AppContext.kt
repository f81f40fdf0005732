// Stand-in for Expo's runtime, a host program: the AppContext and Promise that it gives a module.
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?, val events: (String, Map<String, Any?>) -> Unit)

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?, cause: Throwable?)
}
