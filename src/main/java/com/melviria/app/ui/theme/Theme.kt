/*
 * Defines a fixed color palette, dark and light Material 3 color schemes and a typography set.
 * MelviRiaTheme picks one color scheme and wraps its content in MaterialTheme with that scheme and
 * the typography. On Android 12 (API 31, VERSION_CODES.S) and above, the system's dynamic colors
 * replace both fixed schemes, so the custom palette only appears on older devices. darkTheme
 * defaults to the system dark-mode setting but can be forced by the caller.
 */
package com.melviria.app.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * These colors are public so other UI code can use them directly; the dark scheme maps them onto
 * Material color roles.
 */
val SyncPrimary = Color(0xFF7C4DFF)
val SyncPrimaryLight = Color(0xFFB388FF)
val SyncSecondary = Color(0xFF00E5FF)
val SyncTertiary = Color(0xFFFF6E40)
val SyncBg = Color(0xFF0D0D1A)
val SyncSurface = Color(0xFF161625)
val SyncSurfaceVariant = Color(0xFF1E1E30)
val SyncOnSurface = Color(0xFFE8E8F0)
val SyncOnSurfaceDim = Color(0xFF8888A0)
val SyncError = Color(0xFFFF5252)
val SyncSuccess = Color(0xFF69F0AE)

private val DarkColorScheme = darkColorScheme(
    primary = SyncPrimary,
    onPrimary = Color.White,
    primaryContainer = Color(0xFF2A1F5E),
    onPrimaryContainer = SyncPrimaryLight,
    secondary = SyncSecondary,
    onSecondary = Color.Black,
    secondaryContainer = Color(0xFF003D4D),
    onSecondaryContainer = SyncSecondary,
    tertiary = SyncTertiary,
    onTertiary = Color.Black,
    background = SyncBg,
    onBackground = SyncOnSurface,
    surface = SyncSurface,
    onSurface = SyncOnSurface,
    surfaceVariant = SyncSurfaceVariant,
    onSurfaceVariant = SyncOnSurfaceDim,
    error = SyncError,
    onError = Color.White,
    errorContainer = Color(0xFF4A0E0E),
    onErrorContainer = SyncError,
    outline = Color(0xFF333350),
)

/**
 * Only primary, secondary and tertiary are set here; every other role keeps the lightColorScheme
 * defaults.
 */
private val LightColorScheme = lightColorScheme(
    primary = Color(0xFF5C2FD6),
    secondary = Color(0xFF00ACC1),
    tertiary = Color(0xFFE64A19),
)

/**
 * bodySmall carries SyncOnSurfaceDim as its own color, so it stays that dim color in light mode
 * and under dynamic colors unless a caller overrides it. Styles not listed keep Material defaults,
 * and the negative letter spacing tightens the larger headlines.
 */
private val SyncTypography = Typography(
    headlineLarge = TextStyle(fontSize = 28.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.5).sp),
    headlineMedium = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.3).sp),
    titleMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.sp),
    titleSmall = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.8.sp),
    bodyMedium = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Normal),
    bodySmall = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Normal, color = SyncOnSurfaceDim),
    labelMedium = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.5.sp),
)

@Composable
fun MelviRiaTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        // The API check comes first, so on S and above darkTheme only chooses between the dynamic
        // dark and light schemes.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            // LocalContext.current can only be read during composition, which is why the context
            // is fetched inside this composable branch.
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }
    MaterialTheme(colorScheme = colorScheme, typography = SyncTypography, content = content)
}
