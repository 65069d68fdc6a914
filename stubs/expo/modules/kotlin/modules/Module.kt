// Stand-in for the Expo modules runtime, the host that loads this module inside a React Native app.
// It keeps what the module defines and runs its functions by name, as the JavaScript bridge does.
package expo.modules.kotlin.modules

import android.content.Context

/** What the host hands a module: the app's Android context. */
class AppContext(val reactContext: Context?)

abstract class Module {
  var appContext = AppContext(null)

  abstract fun definition(): ModuleDefinition
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var name = ""
  private val functions = HashMap<String, (List<Any?>) -> Any?>()

  init {
    block()
  }

  fun Name(name: String) {
    this.name = name
  }

  /**
   * The body runs at once on the calling thread, unlike Expo, whose AsyncFunction returns a
   * Promise and runs off the JavaScript thread.
   */
  fun AsyncFunction(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  fun <A> AsyncFunction(name: String, body: (A) -> Any?) {
    functions[name] = { body(it[0] as A) }
  }

  fun <A, B> AsyncFunction(name: String, body: (A, B) -> Any?) {
    functions[name] = { body(it[0] as A, it[1] as B) }
  }

  /** Runs the function that JavaScript names, handing back its result or its exception. */
  fun call(name: String, vararg args: Any?): Result<Any?> =
    runCatching { functions.getValue(name)(args.toList()) }
}
