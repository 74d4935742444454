// Stand-in for the device's Android Keystore, which the host (Robolectric on a plain JVM) does not
// have: a java.security.Provider named "AndroidKeyStore" offering a KeyStore and an HmacSHA256
// KeyGenerator. A KeyGenParameterSpec names the alias; the generator makes a fresh random key of
// the spec's size (256 bits when unset) and keeps it under that alias in memory for the life of the
// process, as the device keeps it across launches; the KeyStore finds, lists and deletes those keys.
// The keys it hands out are plain SecretKeys that javax.crypto.Mac accepts. Only the host's side
// registers it, through install(): the tests' set-up and the start. The app's code never does.
package com.zenvabex.accessibility.host

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Both engines share the one keys map: generateKey and setKeyEntry write to it, and the KeyStore
 * engine reads, lists and deletes from it.
 */
object HostAndroidKeyStore {
    const val PROVIDER_NAME = "AndroidKeyStore"

    private class StoredKey(val key: SecretKey, val created: Date)

    private val keys = ConcurrentHashMap<String, StoredKey>()

    @Synchronized
    fun install() {
        if (Security.getProvider(PROVIDER_NAME) == null) {
            Security.addProvider(HostAndroidKeyStoreProvider())
        }
    }

    private class HostAndroidKeyStoreProvider :
        Provider(PROVIDER_NAME, "1.0", "Host stand-in for the Android Keystore") {
        init {
            putService(Service(this, "KeyStore", PROVIDER_NAME, KeyStoreEngine::class.java.name, null, null))
            putService(
                Service(
                    this,
                    "KeyGenerator",
                    KeyProperties.KEY_ALGORITHM_HMAC_SHA256,
                    HmacSha256KeyGenerator::class.java.name,
                    null,
                    null,
                ),
            )
        }
    }

    class KeyStoreEngine : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            require(stream == null) { "The Android Keystore loads from no stream" }
        }

        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("The Android Keystore cannot be exported")

        /**
         * This returns the SecretKeySpec itself, so getEncoded gives the raw key bytes; on a
         * device, Android Keystore keys give null there.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.key

        override fun engineGetCreationDate(alias: String): Date? = keys[alias]?.created?.clone() as Date?

        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            if (key !is SecretKey) throw KeyStoreException("Only secret keys are kept")
            keys[alias] = StoredKey(key, Date())
        }

        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw KeyStoreException("Encoded key entries are not supported")

        /**
         * This stub throws, while the device's Android Keystore accepts trusted certificate
         * entries.
         */
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw KeyStoreException("Certificate entries are not supported")

        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }

        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())

        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)

        override fun engineSize(): Int = keys.size

        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)

        override fun engineIsCertificateEntry(alias: String): Boolean = false

        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null

        override fun engineGetCertificate(alias: String): Certificate? = null

        override fun engineGetCertificateAlias(cert: Certificate): String? = null
    }

    class HmacSha256KeyGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random: SecureRandom? = null

        override fun engineInit(random: SecureRandom?) =
            throw IllegalStateException("A KeyGenParameterSpec is required")

        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw IllegalStateException("A KeyGenParameterSpec is required")

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            if (params !is KeyGenParameterSpec) {
                throw InvalidAlgorithmParameterException("A KeyGenParameterSpec is required")
            }
            if (params.purposes and KeyProperties.PURPOSE_SIGN == 0) {
                throw InvalidAlgorithmParameterException("An HMAC key must allow signing")
            }
            spec = params
            this.random = random
        }

        override fun engineGenerateKey(): SecretKey {
            val params = checkNotNull(spec) { "The key generator is not initialized" }
            val sizeBits = params.keySize.takeIf { it > 0 } ?: DEFAULT_KEY_BITS
            // A spec size that is not a multiple of 8 is rounded down here, so 260 bits gives 32
            // bytes; the device rejects such a size.
            val material = ByteArray(sizeBits / Byte.SIZE_BITS)
            (random ?: SecureRandom()).nextBytes(material)
            val key = SecretKeySpec(material, KeyProperties.KEY_ALGORITHM_HMAC_SHA256)
            keys[params.keystoreAlias] = StoredKey(key, Date())
            return key
        }

        private companion object {
            const val DEFAULT_KEY_BITS = 256
        }
    }
}
