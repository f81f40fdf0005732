// Stand-in for Expo's Module and ModuleDefinition, which keeps the functions and OnDestroy for the host.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
  lateinit var appContext: AppContext
  /**
   * Events go straight to the AppContext lambda here, whereas Expo sends them on to JavaScript
   * listeners.
   */
  fun sendEvent(name: String, body: Map<String, Any?>) = appContext.events(name, body)
  abstract fun definition(): ModuleDefinition
}

@Suppress("UNCHECKED_CAST")
class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  val functions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()
  var onDestroy = {}

  init { block() }

  fun Name(name: String) {}
  fun Events(vararg names: String) {}
  fun AsyncFunction(name: String, body: (Promise) -> Unit) { functions[name] = { _, p -> body(p) } }
  fun <A> AsyncFunction(name: String, body: (A, Promise) -> Unit) { functions[name] = { a, p -> body(a[0] as A, p) } }
  fun <A, B> AsyncFunction(name: String, body: (A, B, Promise) -> Unit) { functions[name] = { a, p -> body(a[0] as A, a[1] as B, p) } }
  fun OnDestroy(body: () -> Unit) { onDestroy = body }
}
