/*
 * Tests each function of ExpoDeviceKeyModule by calling it through its definition by name, as
 * JavaScript would. host installs a keystore provider with the chosen StrongBox and
 * secure-hardware flags, then builds the module. run unwraps a result or rethrows its exception.
 * error returns only the failure message. generate reads the map that generateKeyPair returns.
 */
package expo.modules.devicekey

import android.content.pm.PackageManager
import android.util.Base64
import expo.modules.kotlin.modules.AppContext
import expo.modules.kotlin.modules.ModuleDefinition
import keystore.AndroidKeyStoreProvider
import java.security.KeyFactory
import java.security.Security
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExpoDeviceKeyModuleTest {
  private val app = RuntimeEnvironment.getApplication()

  /**
   * Every test calls host, so each gets a new provider whose key map starts empty and no alias
   * carries over between tests.
   */
  private fun host(strongBox: Boolean = true, secureHardware: Boolean = true): ModuleDefinition {
    Security.removeProvider("AndroidKeyStore")
    Security.addProvider(AndroidKeyStoreProvider(strongBox, secureHardware))
    return ExpoDeviceKeyModule().apply { appContext = AppContext(app) }.definition()
  }

  private fun ModuleDefinition.run(name: String, vararg args: Any?) = call(name, *args).getOrThrow()

  /**
   * Gives null when the call succeeded, so the string comparisons also catch an unexpected
   * success.
   */
  private fun ModuleDefinition.error(name: String, vararg args: Any?) = call(name, *args).exceptionOrNull()?.message

  private fun ModuleDefinition.generate(alias: String) = run("generateKeyPair", alias) as Map<*, *>

  @Test
  fun isSecureElementAvailableAsksDevice() {
    val module = host()
    // host never sets the StrongBox feature, so the first answer is false. The same module then
    // answers true once the shadow package manager reports StrongBox. This shows the value is read
    // from the device on each call, not cached.
    assertEquals(false, module.run("isSecureElementAvailable"))
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE, true)
    assertEquals(true, module.run("isSecureElementAvailable"))
  }

  @Test
  fun generateKeyPair() {
    val key = host().generate("a")
    // Only the length of the public key is checked here; signVerifiesWithPublicKey checks that the
    // key actually verifies.
    assertEquals(124, (key["publicKey"] as String).length)
    assertEquals(true, key["isHardwareBacked"])
    assertEquals("a", key["keyAlias"])
  }

  @Test
  fun keyExists() {
    val module = host()
    assertEquals(false, module.run("keyExists", "a"))
    module.generate("a")
    assertEquals(true, module.run("keyExists", "a"))
  }

  @Test
  fun getPublicKey() {
    val module = host()
    // getPublicKey must return exactly the string that generateKeyPair gave for the same alias.
    assertEquals(module.generate("a")["publicKey"], module.run("getPublicKey", "a"))
  }

  @Test
  fun signVerifiesWithPublicKey() {
    val module = host()
    val publicKey = Base64.decode(module.generate("a")["publicKey"] as String, Base64.NO_WRAP)
    val signed = module.run("sign", "data", "a") as Map<*, *>
    assertEquals("ECDSA-SHA256", signed["algorithm"])
    val verifier = Signature.getInstance("SHA256withECDSA")
    // addProvider put the stub provider last, so this KeyFactory resolves to the platform's own EC
    // factory. The stub's factory would throw on generatePublic.
    verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(publicKey)))
    // The bytes verified must be the UTF-8 bytes of the same string that was signed.
    verifier.update("data".toByteArray())
    assertTrue(verifier.verify(Base64.decode(signed["signature"] as String, Base64.NO_WRAP)))
  }

  @Test
  fun deleteKey() {
    val module = host()
    module.generate("a")
    assertEquals(true, module.run("deleteKey", "a"))
    assertEquals(false, module.run("keyExists", "a"))
  }

  @Test
  fun existingAliasIsRefused() {
    val module = host()
    module.generate("a")
    // A second generateKeyPair on an alias that is already taken fails rather than replacing the
    // key.
    assertEquals("Key with alias 'a' already exists", module.error("generateKeyPair", "a"))
  }

  @Test
  fun withoutStrongBoxKeyIsMadeInTee() {
    // Generation must still succeed here, even though the provider throws
    // StrongBoxUnavailableException for any StrongBox-backed spec.
    assertEquals(true, host(strongBox = false).generate("a")["isHardwareBacked"])
  }

  @Test
  fun withoutSecureHardwareKeyIsRejectedAndDeleted() {
    val module = host(strongBox = false, secureHardware = false)
    // The message shows the check fails while the key is being exported, after the pair was made.
    // keyExists then proves the pair was deleted, not left behind.
    assertEquals(
      "Failed to export key: Exception: Device does not support hardware-backed keys (requires TEE or StrongBox)",
      module.error("generateKeyPair", "a")
    )
    assertEquals(false, module.run("keyExists", "a"))
  }

  @Test
  fun absentAliasFails() {
    val module = host()
    // Both failures share the same not-found message, each prefixed with its own function's
    // context.
    assertEquals("Failed to get public key: Key not found with alias 'x'", module.error("getPublicKey", "x"))
    assertEquals("Failed to sign data: Key not found with alias 'x'", module.error("sign", "data", "x"))
  }
}
