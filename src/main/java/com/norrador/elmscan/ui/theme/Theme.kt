package com.norrador.elmscan.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not set here keep darkColorScheme defaults; outline's alpha 0x33 is 51 of 255, about 20%
 * white.
 */
private val ElmColorScheme = darkColorScheme(
    primary = Teal,
    onPrimary = Color.White,
    primaryContainer = TealDark,
    onPrimaryContainer = Color.White,
    secondary = Cyan,
    onSecondary = Deep,
    tertiary = Amber,
    onTertiary = Deep,
    background = Deep,
    onBackground = Color(0xFFE8F3F5),
    surface = DeepCard,
    onSurface = Color(0xFFE8F3F5),
    surfaceVariant = Color(0xFF16404E),
    onSurfaceVariant = MutedLight,
    error = Red,
    onError = Color.White,
    outline = Color(0x33FFFFFF),
)

/** Material's type scale; the screens set their own sizes where they differ. */
val elmTypography = Typography()

@Composable
fun ElmScanTheme(content: @Composable () -> Unit) {
    // The dark scheme is always used, whatever the system setting.
    // Shapes are not passed, so the Material defaults apply.
    MaterialTheme(
        colorScheme = ElmColorScheme,
        typography = elmTypography,
        content = content,
    )
}
