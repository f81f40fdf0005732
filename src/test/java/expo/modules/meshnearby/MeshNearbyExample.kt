// The start, two phones under Robolectric: mvn -q test -Dtest=MeshNearbyExample
package expo.modules.meshnearby

import android.content.Context
import android.content.ContextWrapper
import android.os.Looper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The host's side of one phone
class Phone(val tag: String, context: Context? = ContextWrapper(RuntimeEnvironment.getApplication())) {
  val heard = mutableListOf<Pair<String, Map<String, Any?>>>()
  private val definition = MeshNearbyModule().apply {
    // `appContext` is set before `definition()` runs because `sendEvent` reads this lateinit
    // property, which throws if it is unset.
    appContext = AppContext(context) { event, body -> heard += event to body; println("$tag $event $body") }
  }.definition()

  /**
   * Looks the function up by name; an unknown name throws NoSuchElementException. Returns the
   * resolved value or the rejection code, or null if the promise did not settle by the time the
   * looper went idle.
   */
  fun call(function: String, vararg args: Any?): Any? {
    var result: Any? = null
    definition.functions.getValue(function)(args.toList(), object : Promise {
      override fun resolve(value: Any?) { result = value; println("$tag $function -> $value") }
      override fun reject(code: String, message: String?, cause: Throwable?) { result = code; println("$tag $function -> $code $message") }
    })
    // The stub client posts its callbacks to the main looper, so they run only when the looper
    // idles.
    idle()
    return result
  }

  fun destroy() { definition.onDestroy(); idle() }

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}

@RunWith(RobolectricTestRunner::class)
class MeshNearbyExample {
  @Test fun run() {
    // Starting bob second lets him discover ana, who is already advertising.
    val (ana, bob) = listOf("ana", "bob").map { Phone(it).apply { call("start", it) } }
    ana.call("connectedEndpoints")
    // Bob sends base64 text to his first connected endpoint id.
    bob.call("sendPayload", (bob.call("connectedEndpoints") as List<*>)[0], "aG9sYQ==")
    bob.call("stop")
    ana.call("stop")
  }
}
