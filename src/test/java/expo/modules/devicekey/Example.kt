package expo.modules.devicekey

import expo.modules.kotlin.modules.Module
import keystore.AndroidKeyStoreProvider
import java.io.File
import java.security.Security
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: does the host's part, then calls each function as an app would (see the README). */
@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun run() {
    val alias = System.getProperty("alias", "device-key")
    val data = System.getProperty("data", "hello")
    val strongBox = System.getProperty("strongBox", "true").toBoolean()
    val secureHardware = System.getProperty("secureHardware", "true").toBoolean()

    Security.removeProvider("AndroidKeyStore")
    Security.addProvider(AndroidKeyStoreProvider(strongBox, secureHardware))
    val className = JSONObject(File("expo-module.config.json").readText())
      .getJSONObject("android").getJSONArray("modules").getString(0)
    val module = Class.forName(className).getDeclaredConstructor().newInstance() as Module
    val definition = module.definition()

    val calls = listOf(
      "isSecureElementAvailable" to emptyList(),
      "generateKeyPair" to listOf(alias),
      "keyExists" to listOf(alias),
      "getPublicKey" to listOf(alias),
      "sign" to listOf(data, alias),
      "deleteKey" to listOf(alias),
      "keyExists" to listOf(alias)
    )
    for ((name, args) in calls) {
      val result = definition.call(name, *args.toTypedArray())
      println("$name: " + result.fold({ "$it" }, { "error: ${it.message}" }))
    }
  }
}
