package com.zenvabex.accessibility.exit

import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * 화면들이 등록한 지연 동작의 취소를 한 곳에 모아 두고, [cancelPending] 호출 시
 * 등록된 순서대로 모두 실행한 뒤 목록을 비운다.
 */
class WangNuniPendingActionRegistry : ExitPendingActions {
    private val nextId = AtomicLong()
    private val cancellations = LinkedHashMap<Long, () -> Unit>()

    companion object {
        val instance: WangNuniPendingActionRegistry = WangNuniPendingActionRegistry()
    }

    @Synchronized
    fun register(cancelPending: () -> Unit): AutoCloseable {
        val id = nextId.incrementAndGet()
        cancellations[id] = cancelPending
        // Closing after cancelPending has cleared the entry does nothing.
        return AutoCloseable { unregister(id) }
    }

    /**
     * Copies and clears under the lock, then runs outside it. A cancel that registers again is
     * kept for the next call.
     */
    override fun cancelPending() {
        val pending = synchronized(this) {
            cancellations.values.toList().also { cancellations.clear() }
        }
        // 하나의 cancel이 실패해도 나머지는 등록된 순서대로 실행한다. 호출자에게는 첫 실패를
        // 그대로 던지되 이후 실패는 suppressed로 남긴다.
        var firstFailure: Throwable? = null
        pending.forEach { cancel ->
            runCatching(cancel).onFailure { failure ->
                val existing = firstFailure
                if (existing == null) {
                    firstFailure = failure
                } else if (existing !== failure) {
                    existing.addSuppressed(failure)
                }
            }
        }
        firstFailure?.let { throw it }
    }

    @Synchronized
    private fun unregister(id: Long) {
        cancellations.remove(id)
    }
}
