/*
 * Boolean key-value storage whose change-listener registration is returned as a closeable handle.
 */
package com.zenvabex.accessibility.accessibility

interface WangNuniSessionStore {
    fun readBoolean(key: String, defaultValue: Boolean): Boolean

    fun writeBoolean(key: String, value: Boolean)

    fun observeChanges(listener: () -> Unit): AutoCloseable
}
