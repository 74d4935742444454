package com.zenvabex.accessibility.document

/**
 * 인식된 텍스트 한 덩어리를 페이지 캔버스 안의 정규화 좌표와 함께 유지합니다.
 */
data class RecognizedBlock(
    val text: String,
    val bounds: NormalizedRectangle,
    val columnIndex: Int = 0
) {
    init {
        // Columns start at 0, and a negative index throws IllegalArgumentException at
        // construction.
        require(columnIndex >= 0) { "columnIndex cannot be negative" }
    }
}
