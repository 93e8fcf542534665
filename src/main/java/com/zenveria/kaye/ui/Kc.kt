package com.zenveria.kaye.ui

import androidx.compose.ui.graphics.Color

/** Theme palette: surface, text, accent and status colours plus whether it is the dark variant. */
data class Kc(
    val paper: Color,
    val paper2: Color,
    val ink: Color,
    val muted: Color,
    val line: Color,
    val accent: Color,
    val onAccent: Color,
    val accentSoft: Color,
    val cta: Color,
    val green: Color,
    val greenSoft: Color,
    val amber: Color,
    val amberSoft: Color,
    val sunSoft: Color,
    val rule: Color,
    val margin: Color,
    val dark: Boolean,
)
