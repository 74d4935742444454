package com.zenvabex.accessibility.screenread

/** Accepts the initial region immediately without showing any UI. */
class InvisibleTouchRegionSelection : ScreenRegionSelectionPort {
    /**
     * Confirms synchronously inside show(); onCancel is never called.
     */
    override fun show(
        initial: PhysicalScreenRect,
        onConfirm: (PhysicalScreenRect) -> Unit,
        onCancel: () -> Unit,
    ) = onConfirm(initial)

    override fun hide() = Unit
}
