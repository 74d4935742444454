/*
 * One-method interface, usable as a lambda, for navigating home.
 */
package com.zenvabex.accessibility.exit

fun interface HomeNavigator {
    fun goHome()
}
