package com.zenvabex.accessibility.accessibility

/** A registration that can be cancelled. */
internal interface TouchReadPresentationRegistration {
    fun cancel()
}
