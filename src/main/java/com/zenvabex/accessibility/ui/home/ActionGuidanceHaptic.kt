package com.zenvabex.accessibility.ui.home

/**
 * Because this is a fun interface, callers can pass a lambda that chooses feedback for each
 * HomeAction.
 */
internal fun interface ActionGuidanceHaptic {
    /**
     * [action]에 맞는 햅틱 피드백을 실행합니다.
     */
    fun perform(action: HomeAction)
}
