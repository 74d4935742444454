/*
 * Lists the four directions in which a pan can be requested.
 */
package com.zenvabex.accessibility.accessibility

enum class PanDirection { Up, Down, Left, Right }
