package com.zenvabex.accessibility.screenread

/** 화면 영역 선택 오버레이를 보여 주고 숨기는 계약이다. */
interface ScreenRegionSelectionPort {
    /** initial 사각형으로 선택 오버레이를 보여 준다. */
    fun show(
        initial: PhysicalScreenRect,
        onConfirm: (PhysicalScreenRect) -> Unit,
        onCancel: () -> Unit,
    )

    /**
     * Counterpart to show; dismisses the selection overlay.
     */
    fun hide()
}
