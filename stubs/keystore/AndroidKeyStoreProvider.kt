// Stand-in for the device's hardware keystore: the "AndroidKeyStore" provider that Android installs
// at process start, keeping real EC key pairs per alias in memory. It is told whether the device
// has StrongBox and whether its keys sit inside secure hardware.
package keystore

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
import java.security.*
import java.security.cert.Certificate
import java.security.interfaces.ECKey
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.KeySpec

class AndroidKeyStoreProvider(private val strongBox: Boolean, private val secureHardware: Boolean) :
  Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the device keystore") {
  /**
   * Keys live only in this instance's map, so a new provider starts empty, unlike Android's
   * keystore, which keeps keys across processes.
   */
  private val pairs = HashMap<String, KeyPair>()

  init {
    service("KeyStore", "AndroidKeyStore") { Store() }
    service("KeyPairGenerator", "EC") { Generator() }
    service("KeyFactory", "EC") { Factory() }
  }

  private fun service(type: String, algorithm: String, make: () -> Any) =
    putService(object : Service(this, type, algorithm, "", null, null) {
      override fun newInstance(parameter: Any?) = make()
    })

  private fun unsupported(): Nothing = throw UnsupportedOperationException()

  /** The certificate stored with a key pair: it carries the public key and is not signed. */
  private class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
    override fun getPublicKey() = key
    override fun getEncoded(): ByteArray = key.encoded
    // Android's keystore gives each generated key a self-signed certificate; this one cannot be
    // verified at all.
    override fun verify(key: PublicKey) = throw SignatureException("not signed")
    override fun verify(key: PublicKey, provider: String) = verify(key)
    override fun toString() = "Certificate of $key"
  }

  private inner class Generator : KeyPairGeneratorSpi() {
    private lateinit var spec: KeyGenParameterSpec

    override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
      spec = params as KeyGenParameterSpec
    }

    override fun initialize(keysize: Int, random: SecureRandom?) = unsupported()

    override fun generateKeyPair(): KeyPair {
      if (spec.isStrongBoxBacked && !strongBox) throw StrongBoxUnavailableException("No StrongBox")
      val generator = KeyPairGenerator.getInstance("EC")
      generator.initialize(spec.algorithmParameterSpec)
      // The private key is an ordinary software key whose encoding can be read, unlike a key made
      // by the real AndroidKeyStore.
      return generator.generateKeyPair().also { pairs[spec.keystoreAlias] = it }
    }
  }

  private inner class Store : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineContainsAlias(alias: String) = alias in pairs
    override fun engineDeleteEntry(alias: String) {
      pairs.remove(alias)
    }
    override fun engineGetEntry(alias: String, protection: KeyStore.ProtectionParameter?) =
      pairs[alias]?.let { KeyStore.PrivateKeyEntry(it.private, arrayOf(PublicKeyCertificate(it.public))) }
    override fun engineAliases() = unsupported()
    override fun engineSize() = unsupported()
    override fun engineIsKeyEntry(alias: String) = unsupported()
    override fun engineIsCertificateEntry(alias: String) = unsupported()
    override fun engineGetKey(alias: String, password: CharArray?) = unsupported()
    override fun engineGetCertificate(alias: String) = unsupported()
    override fun engineGetCertificateChain(alias: String) = unsupported()
    override fun engineGetCertificateAlias(cert: Certificate?) = unsupported()
    override fun engineGetCreationDate(alias: String) = unsupported()
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
      unsupported()
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = unsupported()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
    override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()
  }

  private inner class Factory : KeyFactorySpi() {
    @Suppress("UNCHECKED_CAST")
    override fun <T : KeySpec> engineGetKeySpec(key: Key, keySpec: Class<T>): T {
      val (alias, pair) = pairs.entries.first { it.value.private == key }
      // A StrongBox key still reports the TEE level here, whereas Android reports
      // SECURITY_LEVEL_STRONGBOX for it.
      val level = if (secureHardware) KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT else KeyProperties.SECURITY_LEVEL_SOFTWARE
      return KeyInfo(
        alias, secureHardware, KeyProperties.ORIGIN_GENERATED, (pair.public as ECKey).params.curve.field.fieldSize,
        null, null, null, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY, arrayOf(), arrayOf(),
        arrayOf(), arrayOf(), false, 0, 0, false, false, false, false, false, false, level, -1
      ) as T
    }

    override fun engineGeneratePublic(keySpec: KeySpec) = unsupported()
    override fun engineGeneratePrivate(keySpec: KeySpec) = unsupported()
    override fun engineTranslateKey(key: Key) = unsupported()
  }
}
