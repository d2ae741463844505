/*
 * Fixed ARGB color constants. The first group feeds the light Material scheme, and the rest are
 * named for charts and status. Some repeat a value: ChartE2 equals BluePrimary, and ChartT equals
 * PinkSecondary.
 */
package com.lantevik.ui.theme

import androidx.compose.ui.graphics.Color

val BluePrimary = Color(0xFF4F5BD5)
val BluePrimaryDark = Color(0xFF3A44A8)
val BlueContainer = Color(0xFFDEE0FF)

val PinkSecondary = Color(0xFFD6589E)
val PinkContainer = Color(0xFFFFD9EC)

val TransSky = Color(0xFF5BCEFA)
val TransPink = Color(0xFFF5A9B8)

val TealTertiary = Color(0xFF2FA48D)
val TealContainer = Color(0xFFBFF0E4)

// graphiques
val ChartE2 = Color(0xFF4F5BD5)
val ChartWhs = Color(0xFF2E7D32)
val ChartTWhs = Color(0xFF9C27B0)
val ChartT = Color(0xFFD6589E)
val LabDot = Color(0xFFE67E22)
val ChartLabTrajectory = Color(0xFFC2185B)

val GoodGreen = Color(0xFF2E7D32)
val WarnOrange = Color(0xFFB26A00)
