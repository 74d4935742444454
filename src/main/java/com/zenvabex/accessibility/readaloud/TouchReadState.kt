/*
 * Closed set of states for the touch-to-read flow; six objects carry no data, while Error and
 * Unavailable each carry a reason value.
 */
package com.zenvabex.accessibility.readaloud

internal sealed interface TouchReadState {
    data object Idle : TouchReadState
    data object Prompting : TouchReadState
    data object Selecting : TouchReadState
    data object Resolving : TouchReadState
    data object Speaking : TouchReadState
    data object Stopping : TouchReadState
    data class Error(val reason: TouchReadError) : TouchReadState
    data class Unavailable(val reason: TouchReadUnavailableReason) : TouchReadState
}
