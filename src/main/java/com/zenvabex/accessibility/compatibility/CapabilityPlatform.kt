/*
 * Device queries for camera and torch hardware, and for whether dialer, messaging, contacts or
 * KakaoTalk can open.
 */
package com.zenvabex.accessibility.compatibility

interface CapabilityPlatform {
    fun hasCamera(): Boolean
    fun hasTorch(): Boolean
    fun canOpenDialer(): Boolean
    fun canOpenMessaging(): Boolean
    fun canOpenContacts(): Boolean
    fun canOpenKakaoTalk(): Boolean
}
