/*
 * Manages P-256 signing keys in the Android Keystore and exposes them to JavaScript as async
 * functions of an Expo module. Each call opens the keystore afresh, so the only state shared
 * between calls is the keystore itself, keyed by alias. Generation tries StrongBox first, falls
 * back to the regular keystore, and then checks through KeyInfo that the private key sits in
 * secure hardware. A key is created once per alias with generateKeyPair; getPublicKey and sign
 * need that alias to exist; deleteKey frees it for a new generation.
 */
package expo.modules.devicekey

import android.content.pm.PackageManager
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/**
 * The class holds no fields, so concurrent calls share nothing but the keystore entries.
 */
class ExpoDeviceKeyModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ExpoDeviceKey")

    // Report whether the device has a StrongBox secure element
    AsyncFunction("isSecureElementAvailable") {
      // This only reads a system feature flag, so true does not guarantee that generateKeyPair
      // ends up with a StrongBox key.
      return@AsyncFunction isStrongBoxAvailable()
    }

    // Generate ECDSA P-256 key pair in hardware-backed keystore
    AsyncFunction("generateKeyPair") { keyAlias: String ->
      return@AsyncFunction generateECKeyPair(keyAlias)
    }

    // Check if key exists with given alias
    AsyncFunction("keyExists") { keyAlias: String ->
      return@AsyncFunction keyExists(keyAlias)
    }

    // Get public key for given alias
    AsyncFunction("getPublicKey") { keyAlias: String ->
      return@AsyncFunction getPublicKey(keyAlias)
    }

    // Sign data with private key
    AsyncFunction("sign") { data: String, keyAlias: String ->
      return@AsyncFunction signData(data, keyAlias)
    }

    // Delete key from keystore
    AsyncFunction("deleteKey") { keyAlias: String ->
      return@AsyncFunction deleteKey(keyAlias)
    }
  }

  private fun isStrongBoxAvailable(): Boolean {
    // Without a React context the answer is false rather than an error.
    val context = appContext.reactContext ?: return false
    return context.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)
  }

  private fun generateECKeyPair(keyAlias: String): Map<String, Any?> {
    // Check if key already exists
    if (keyExists(keyAlias)) {
      // Generation never replaces an existing key, so callers must call deleteKey first. This
      // throw comes before the try block below, so its message is not prefixed.
      throw Exception("Key with alias '$keyAlias' already exists")
    }

    var keyPair: KeyPair? = null
    // Set only when the StrongBox attempt succeeds; it lets the secure-hardware check further down
    // be skipped.
    var isStrongBoxUsed = false
    var isHardwareBackedKey = false

    // First try StrongBox on Android P+ (API 28+)
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
      try {
        // On API 28 and later a StrongBox key is tried first. StrongBoxUnavailableException,
        // thrown directly or as the cause, falls back to the regular keystore; any other error
        // leaves the method unwrapped.
        keyPair = generateKeyPairInternal(keyAlias, useStrongBox = true)
        isStrongBoxUsed = true
      } catch (e: android.security.keystore.StrongBoxUnavailableException) {
        // Fall back to TEE
        keyPair = null
      } catch (e: Exception) {
        // Check if it's a StrongBox unavailability error
        if (e.cause is android.security.keystore.StrongBoxUnavailableException) {
          keyPair = null
        } else {
          throw e
        }
      }
    }

    // Fall back to regular hardware-backed keystore (TEE)
    if (keyPair == null) {
      // Failures here are also outside the try block, so they propagate with their original
      // message.
      keyPair = generateKeyPairInternal(keyAlias, useStrongBox = false)
      isStrongBoxUsed = false
    }

    // Every exception raised in this block, including the rejection below, is rewrapped, for
    // example "Failed to export key: Exception: Device does not support hardware-backed keys
    // (requires TEE or StrongBox)".
    try {
      // Export public key
      val publicKeyEncoded = keyPair.public.encoded
      // The encoded EC public key is X.509 SubjectPublicKeyInfo; NO_WRAP keeps the Base64 text on
      // one line.
      val publicKeyBase64 = android.util.Base64.encodeToString(
        publicKeyEncoded,
        android.util.Base64.NO_WRAP
      )

      // Verify key is actually hardware-backed by checking KeyInfo
      val keyStore = KeyStore.getInstance("AndroidKeyStore")
      keyStore.load(null)
      // If the entry is missing or of another type, the cast gives null and the key counts as not
      // hardware-backed.
      val privateKeyEntry = keyStore.getEntry(keyAlias, null) as? KeyStore.PrivateKeyEntry

      if (privateKeyEntry != null) {
        try {
          val factory = KeyFactory.getInstance(
            privateKeyEntry.privateKey.algorithm,
            "AndroidKeyStore"
          )
          val keyInfo = factory.getKeySpec(
            privateKeyEntry.privateKey,
            android.security.keystore.KeyInfo::class.java
          )
          isHardwareBackedKey = keyInfo?.isInsideSecureHardware ?: false
        } catch (e: Exception) {
          // If we can't get key info, treat the key as not verified
          isHardwareBackedKey = false
        }
      }

      // If we're not using hardware-backed keys and couldn't verify, reject
      if (!isStrongBoxUsed && !isHardwareBackedKey) {
        keyStore.deleteEntry(keyAlias)
        throw Exception("Device does not support hardware-backed keys (requires TEE or StrongBox)")
      }

      return mapOf(
        "publicKey" to publicKeyBase64,
        "isHardwareBacked" to (isStrongBoxUsed || isHardwareBackedKey),
        "keyAlias" to keyAlias
      )
    } catch (e: Exception) {
      throw Exception("Failed to export key: ${e.javaClass.simpleName}: ${e.message}", e)
    }
  }

  /**
   * The key allows only sign and verify, and it is limited to the SHA-256 digest that signData's
   * SHA256withECDSA needs.
   */
  private fun generateKeyPairInternal(keyAlias: String, useStrongBox: Boolean): KeyPair {
    val keyPairGenerator = KeyPairGenerator.getInstance(
      KeyProperties.KEY_ALGORITHM_EC,
      "AndroidKeyStore"
    )

    val parameterSpecBuilder = KeyGenParameterSpec.Builder(
      keyAlias,
      KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
    )
      .setAlgorithmParameterSpec(
        ECGenParameterSpec("secp256r1") // P-256 curve
      )
      .setDigests(KeyProperties.DIGEST_SHA256)
      .setUserAuthenticationRequired(false) // Can be hardware-bound without user auth

    // Set StrongBox backing if requested and supported (Android P+ / API 28+)
    if (useStrongBox && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
      // The version check is repeated here because setIsStrongBoxBacked exists only from API 28.
      parameterSpecBuilder.setIsStrongBoxBacked(true)
    }

    keyPairGenerator.initialize(parameterSpecBuilder.build())
    return keyPairGenerator.generateKeyPair()
  }

  /**
   * Any keystore error reads as "absent", so generateECKeyPair goes on to try generation in that
   * case.
   */
  private fun keyExists(keyAlias: String): Boolean {
    return try {
      val keyStore = KeyStore.getInstance("AndroidKeyStore")
      keyStore.load(null)
      keyStore.containsAlias(keyAlias)
    } catch (e: Exception) {
      false
    }
  }

  private fun getPublicKey(keyAlias: String): String {
    try {
      val keyStore = KeyStore.getInstance("AndroidKeyStore")
      keyStore.load(null)

      if (!keyStore.containsAlias(keyAlias)) {
        throw Exception("Key not found with alias '$keyAlias'")
      }

      val entry = keyStore.getEntry(keyAlias, null) as? KeyStore.PrivateKeyEntry
        ?: throw Exception("Key entry is not a private key entry")

      // The public key comes from the certificate the keystore stores with the entry. It has the
      // same Base64 X.509 form that generateKeyPair returns.
      val publicKeyEncoded = entry.certificate.publicKey.encoded
      return android.util.Base64.encodeToString(
        publicKeyEncoded,
        android.util.Base64.NO_WRAP
      )
    } catch (e: Exception) {
      // For example, a missing alias surfaces as "Failed to get public key: Key not found with
      // alias 'x'".
      throw Exception("Failed to get public key: ${e.message}", e)
    }
  }

  private fun signData(data: String, keyAlias: String): Map<String, Any?> {
    try {
      val keyStore = KeyStore.getInstance("AndroidKeyStore")
      keyStore.load(null)

      if (!keyStore.containsAlias(keyAlias)) {
        throw Exception("Key not found with alias '$keyAlias'")
      }

      val entry = keyStore.getEntry(keyAlias, null) as? KeyStore.PrivateKeyEntry
        ?: throw Exception("Key entry is not a private key entry")

      // Create Signature instance
      val signature = Signature.getInstance("SHA256withECDSA")
      // The string is signed as its UTF-8 bytes, so a verifier must hash exactly those bytes.
      signature.initSign(entry.privateKey)

      // Sign the data
      signature.update(data.toByteArray())
      // SHA256withECDSA yields a DER-encoded signature of variable length, not a fixed 64-byte
      // r||s value.
      val signatureBytes = signature.sign()

      return mapOf(
        "signature" to android.util.Base64.encodeToString(
          signatureBytes,
          android.util.Base64.NO_WRAP
        ),
        "algorithm" to "ECDSA-SHA256"
      )
    } catch (e: Exception) {
      throw Exception("Failed to sign data: ${e.message}", e)
    }
  }

  private fun deleteKey(keyAlias: String): Boolean {
    return try {
      val keyStore = KeyStore.getInstance("AndroidKeyStore")
      keyStore.load(null)

      if (keyStore.containsAlias(keyAlias)) {
        keyStore.deleteEntry(keyAlias)
      }
      // True also when the alias was absent, so repeated deletes succeed. False means only that
      // the keystore raised an error.
      return true
    } catch (e: Exception) {
      false
    }
  }
}
