/*
 * Builds two fixed palettes of the `Kc` type, one for light and one for dark, and picks between
 * them from the system dark-mode setting through the composable `kc` getter. `KayeTheme` reads
 * that palette once, maps its roles onto a Material 3 color scheme, tightens a few title weights,
 * and wraps its content in `MaterialTheme`, so Material components and direct `kc` reads share one
 * palette.
 */
package com.zenveria.kaye.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Arguments are positional, so their order must match the `Kc` constructor.
 */
private val LightC = Kc(
  Color.White, K.Paper2,
  K.Ink, Color(0xFF5B6478), Color(0xFFE2E7F3),
  K.Blue, Color.White, Color(0xFFE9EDFB),
  K.Red,
  K.Green, Color(0xFFE4F4EB),
  K.Amber, Color(0xFFFFF1DC),
  Color(0xFFFFF5CF), Color(0x1300209F), Color(0x73D21034),
  false,
)

/**
 * Takes the same argument order as `LightC`, with dark-mode values.
 */
private val DarkC = Kc(
  Color(0xFF1A1B1F), Color(0xFF121316),
  Color(0xFFF2F4F8), Color(0xFFA2A8B6), Color(0xFF2B2D34),
  K.Sun, Color(0xFF15130A), Color(0x1FF5C518),
  Color(0xFFE0284A),
  K.GreenDark, Color(0x1F4CC98A),
  Color(0xFFF0A644), Color(0x1FF0A644),
  Color(0x29F5C518), Color(0x0DFFFFFF), Color(0x80E0284A),
  true,
)

/** The palette that follows the system theme: light or dark. */
val kc: Kc
  /**
   * Being a composable getter, it can only be read from composition.
   */
  @Composable get() = if (isSystemInDarkTheme()) DarkC else LightC

val Mono = FontFamily.Monospace
val Hand = FontFamily.Cursive

/**
 * A bold, 24 sp style in the platform's generic cursive family.
 */
val HandStyle = TextStyle(fontSize = 24.sp, fontWeight = FontWeight.Bold, fontFamily = Hand)

@Composable
fun KayeTheme(content: @Composable () -> Unit) {
  val c = kc
  // Both branches map the same roles. They differ only in surfaceVariant and
  // surfaceContainerHighest (paper in dark, paper2 in light) and surfaceContainerLowest (paper2 in
  // dark, white in light). The error color reuses cta.
  val scheme = if (c.dark) darkColorScheme(
    primary = c.accent, onPrimary = c.onAccent, primaryContainer = c.accentSoft, onPrimaryContainer = c.accent,
    secondary = c.cta, onSecondary = Color.White, secondaryContainer = c.accentSoft,
    onSecondaryContainer = c.accent, tertiary = c.green,
    background = c.paper2, onBackground = c.ink, surface = c.paper, onSurface = c.ink,
    surfaceVariant = c.paper, onSurfaceVariant = c.muted, outline = c.line,
    outlineVariant = c.line, error = c.cta, surfaceContainer = c.paper, surfaceContainerHigh = c.paper,
    surfaceContainerHighest = c.paper, surfaceContainerLow = c.paper2, surfaceContainerLowest = c.paper2,
  ) else lightColorScheme(
    primary = c.accent, onPrimary = c.onAccent, primaryContainer = c.accentSoft, onPrimaryContainer = c.accent,
    secondary = c.cta, onSecondary = Color.White, secondaryContainer = c.accentSoft,
    onSecondaryContainer = c.accent, tertiary = c.green,
    background = c.paper2, onBackground = c.ink, surface = c.paper, onSurface = c.ink,
    surfaceVariant = c.paper2, onSurfaceVariant = c.muted, outline = c.line,
    outlineVariant = c.line, error = c.cta, surfaceContainer = c.paper, surfaceContainerHigh = c.paper,
    surfaceContainerHighest = c.paper2, surfaceContainerLow = c.paper2, surfaceContainerLowest = Color.White,
  )
  // Starts from Material's default typography and changes only the weights of three styles, plus
  // the letter spacing of headlineMedium. All other styles keep their defaults.
  val base = Typography()
  MaterialTheme(
    colorScheme = scheme,
    typography = base.copy(
      headlineMedium = base.headlineMedium.copy(fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.5).sp),
      titleLarge = base.titleLarge.copy(fontWeight = FontWeight.ExtraBold),
      titleMedium = base.titleMedium.copy(fontWeight = FontWeight.Bold),
    ),
    content = content,
  )
}
