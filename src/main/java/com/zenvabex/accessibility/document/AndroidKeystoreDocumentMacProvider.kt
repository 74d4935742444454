/*
 * Loads or creates an HMAC-SHA256 key in the Android Keystore and wraps it in a
 * SecretKeyDocumentMacProvider. create opens the keystore, reuses the key stored under ALIAS or
 * generates one, then checks that a MAC over a fixed test string is 32 bytes long. Any exception
 * along the way, including a failed check, is rethrown as IllegalStateException with the cause
 * attached.
 */
package com.zenvabex.accessibility.document

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

internal object AndroidKeystoreDocumentMacProvider {
    private const val ALIAS = "wangnuni.document-history.hmac.v1"

    private const val PROVIDER = "AndroidKeyStore"
    /**
     * Output length of HMAC-SHA256, used by the self-test.
     */
    private const val SHA256_BYTES = 32
    private val KEYSTORE_SELF_TEST =
        "wangnuni.document-history.key-check".toByteArray(Charsets.UTF_8)

    fun create(): DocumentMacProvider {
        try {
            val store = KeyStore.getInstance(PROVIDER).apply { load(null) }
            val key =
                (store.getKey(ALIAS, null) as? SecretKey) ?: generateHmacKey()
            return SecretKeyDocumentMacProvider(key).also { provider ->
                check(provider.authenticate(KEYSTORE_SELF_TEST).size == SHA256_BYTES) {
                    "Android Keystore HMAC produced an invalid result"
                }
            }
        } catch (error: Exception) {
            throw IllegalStateException(
                "Document history authentication key is unavailable",
                error,
            )
        }
    }

    /**
     * The key is limited to sign and verify purposes with the SHA-256 digest.
     */
    private fun generateHmacKey(): SecretKey {
        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_HMAC_SHA256,
            PROVIDER,
        )
        val spec = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
        )
            .setDigests(KeyProperties.DIGEST_SHA256)
            .build()
        generator.init(spec)
        return generator.generateKey()
    }
}
