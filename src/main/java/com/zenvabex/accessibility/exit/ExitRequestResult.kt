/*
 * Outcome of an exit request: handled, busy or unavailable.
 */
package com.zenvabex.accessibility.exit

enum class ExitRequestResult {
    Handled,
    Busy,
    Unavailable,
}
