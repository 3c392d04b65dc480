package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// The brand green is the #0B6E4F that the system notifications use.
val brandGreen = Color(0xFF0B6E4F)
val brandGreenDark = Color(0xFF064A35)
/**
 * Amber is the unread dot and the scheme's secondary colour.
 */
val brandAmber = Color(0xFFFFB300)

val BgDivider = Color(0xFFE0E0E0)
val DeepNavyBlue = Color(0xFF1A237E)
val TextPrimary = Color(0xFF212121)
val TextSecondary = Color(0xFF616161)
