package com.zenvabex.accessibility.compatibility

/**
 * 기기별 사용 가능 여부.
 *
 * hardware 존재, 권한, 시스템 지원 여부를 함께 반영한 평가 결과로,
 * 각 기능의 상태를 [CapabilityState]로 기록한다.
 */
data class DeviceCapabilities(
    val camera: CapabilityState,
    val torch: CapabilityState,
    val dialer: CapabilityState,
    val messaging: CapabilityState,
    val contacts: CapabilityState,
    val kakaoTalk: CapabilityState,
    val magnification: CapabilityState,
    val koreanTts: CapabilityState,
)
