/*
 * Computes an authentication code over canonical bytes, and may throw on a bad key or an
 * unavailable algorithm.
 */
package com.zenvabex.accessibility.document

import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException

interface DocumentMacProvider {
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun authenticate(canonical: ByteArray): ByteArray
}
