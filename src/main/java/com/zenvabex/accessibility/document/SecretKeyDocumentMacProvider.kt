/*
 * Computes an HMAC-SHA256 tag over canonical document bytes with the injected key, creating a
 * fresh Mac on each call.
 */
package com.zenvabex.accessibility.document

import javax.crypto.Mac
import javax.crypto.SecretKey

internal class SecretKeyDocumentMacProvider(
    private val key: SecretKey,
) : DocumentMacProvider {
    override fun authenticate(canonical: ByteArray): ByteArray = Mac.getInstance("HmacSHA256").apply {
        init(key)
    }.doFinal(canonical)
}
