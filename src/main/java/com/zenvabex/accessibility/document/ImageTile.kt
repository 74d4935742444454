/*
 * Tile bounds in pixels; right and bottom are exclusive, giving width right minus left.
 */
package com.zenvabex.accessibility.document

data class ImageTile(
	val left: Int,
	val top: Int,
	val right: Int,
	val bottom: Int,
)
