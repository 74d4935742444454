/*
 * Functional interface that takes a home action, its phrase and an execute callback.
 */
package com.zenvabex.accessibility.ui.home

fun interface HomeActionSubmitter {
    fun submit(action: HomeAction, phrase: String, execute: () -> Unit)
}
