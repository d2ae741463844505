/*
 * Builds the app's Material 3 theme: LanteVikTheme picks a color scheme and wraps content in
 * MaterialTheme with Typography. Wallpaper-based dynamic colors are used only when requested and
 * running on Android 12 (S) or later. Otherwise the dark flag chooses between the fixed dark and
 * light schemes below.
 */
package com.lantevik.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Only primary, secondary and tertiary roles and their containers are set here; every other role
 * keeps the Material light default.
 */
private val LightColors = lightColorScheme(
    primary = BluePrimary,
    onPrimary = Color.White,
    primaryContainer = BlueContainer,
    secondary = PinkSecondary,
    secondaryContainer = PinkContainer,
    tertiary = TealTertiary,
    tertiaryContainer = TealContainer,
)

/**
 * Only three roles are overridden; all other roles fall back to darkColorScheme defaults.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFFBAC0FF),
    secondary = Color(0xFFFFB1D2),
    tertiary = Color(0xFF7CD5C1),
)

@Composable
fun LanteVikTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit,
) {
    val colorScheme = when {
        // The SDK check sits in the same condition because the dynamic scheme builders need API
        // 31; with dynamicColor true on older devices, selection falls through to the darkTheme
        // branch.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }

        darkTheme -> DarkColors
        else -> LightColors
    }
    MaterialTheme(colorScheme = colorScheme, typography = Typography, content = content)
}
