/*
 * Functional interface returning a time in milliseconds, usable as a lambda.
 */
package com.zenvabex.accessibility.document

fun interface DocumentClock { fun nowMillis(): Long }
