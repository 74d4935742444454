package com.zenvabex.accessibility.accessibility

import kotlinx.coroutines.Job

/**
 * Gives the registration this job's cancel function as its callback.
 */
internal fun Job.asTouchReadPresentationRegistration(): TouchReadPresentationRegistration {
    return TouchReadPresentationRegistration(::cancel)
}
