package com.zenvabex.accessibility.accessibility

/** A registration that can be cancelled. */
internal fun interface TouchReadPresentationRegistration {
    fun cancel()
}
