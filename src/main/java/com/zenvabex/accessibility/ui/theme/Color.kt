/*
 * Defines the app's palette as fully opaque ARGB colors. BigEyeColors exposes the feature colors
 * by role, and the base colors feed the dark Material scheme.
 */
package com.zenvabex.accessibility.ui.theme

import androidx.compose.ui.graphics.Color

val BigEyeNavy = Color(0xFF081A33)
val BigEyeWhite = Color(0xFFFFFFFF)
val BigEyeStatusYellow = Color(0xFFFFDE59)
val BigEyeMagnifierGreen = Color(0xFF146C43)
val BigEyeKakaoBrown = Color(0xFF725B00)
val BigEyePhoneBlue = Color(0xFF1557A0)
val BigEyeMessageTeal = Color(0xFF006874)
val BigEyeContactsPurple = Color(0xFF6A3D9A)
val BigEyeCameraBlue = Color(0xFF1B5E8C)
val BigEyeReaderOrange = Color(0xFF8A3B12)
val BigEyeGuardianGray = Color(0xFF334155)
val BigEyeSky = Color(0xFFA9E3FF)
val BigEyeExitRed = Color(0xFFA52A2A)
