package com.zenveria.kaye.ui

import androidx.compose.ui.graphics.Color

/** Fixed brand colours, independent of the light/dark theme palette. */
object K {
    /**
     * Values are ARGB; the leading FF makes every colour fully opaque.
     */
    val Blue      = Color(0xFF00209F)
    val Red       = Color(0xFFD21034)
    val Sun       = Color(0xFFF5C518)
    val Green     = Color(0xFF0D8048)
    val GreenDark = Color(0xFF4CC98A)
    val Amber     = Color(0xFFA35A00)
    val Ink       = Color(0xFF0B1533)
    val Paper2    = Color(0xFFF5F7FC)
}
