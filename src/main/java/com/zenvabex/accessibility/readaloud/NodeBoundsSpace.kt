package com.zenvabex.accessibility.readaloud

/** Declares whether node bounds are physical screen bounds or logical content bounds. */
enum class NodeBoundsSpace {
    PhysicalScreen,
    LogicalContent,
}
