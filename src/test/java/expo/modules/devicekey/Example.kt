/*
 * Runs the module end to end under Robolectric and prints what each call gives. It installs an
 * in-memory AndroidKeyStore provider and sets the StrongBox system feature. It loads the module
 * class named in expo-module.config.json and builds its definition. It then calls the functions in
 * the order an app would: generate, inspect, sign, delete, check again.
 */
package expo.modules.devicekey

import android.content.pm.PackageManager
import expo.modules.kotlin.modules.AppContext
import expo.modules.kotlin.modules.Module
import keystore.AndroidKeyStoreProvider
import java.io.File
import java.security.Security
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The start: does the host's part, then calls each function as an app would (see the README). */
@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun run() {
    // Each setting can be overridden with a -D system property. toBoolean yields true only for
    // "true" in any letter case, so any other value turns the flag off.
    val alias = System.getProperty("alias", "device-key")
    val data = System.getProperty("data", "hello")
    val strongBox = System.getProperty("strongBox", "true").toBoolean()
    val secureHardware = System.getProperty("secureHardware", "true").toBoolean()

    // The provider must be swapped before the module builds its definition. addProvider ignores a
    // provider whose name is already installed, so the old one has to be removed first.
    Security.removeProvider("AndroidKeyStore")
    Security.addProvider(AndroidKeyStoreProvider(strongBox, secureHardware))
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE, strongBox)
    // The first entry of android.modules names the class to load. The file is resolved against the
    // working directory, and the class needs a no-argument constructor.
    val className = JSONObject(File("expo-module.config.json").readText())
      .getJSONObject("android").getJSONArray("modules").getString(0)
    val module = Class.forName(className).getDeclaredConstructor().newInstance() as Module
    module.appContext = AppContext(app)
    val definition = module.definition()

    // fold prints the returned value, or only the exception's message when the call threw.
    fun show(name: String, vararg args: Any?) =
      println("$name: " + definition.call(name, *args).fold({ "$it" }, { "error: ${it.message}" }))
    show("isSecureElementAvailable")
    show("generateKeyPair", alias)
    show("keyExists", alias)
    show("getPublicKey", alias)
    show("sign", data, alias)
    show("deleteKey", alias)
    // keyExists runs a second time so the output shows the alias both before and after deletion.
    show("keyExists", alias)
  }
}
