package com.zenvabex.accessibility.document

/**
 * 터치 탐색이 켜져 있으면 두 번 탭으로 낭독을 멈추지 않습니다.
 */
object ReaderGesturePolicy {
    fun pauseOnDoubleTap(touchExplorationEnabled: Boolean): Boolean = !touchExplorationEnabled
}
