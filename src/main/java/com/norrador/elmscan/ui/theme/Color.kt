/*
 * Declares the app's fixed ARGB palette as top-level Compose colors, several of which feed the
 * dark Material color scheme.
 */
package com.norrador.elmscan.ui.theme

import androidx.compose.ui.graphics.Color

// ElmScan brand colors.

val Ink = Color(0xFF0B2B38)
val Ink2 = Color(0xFF123B49)
val Deep = Color(0xFF0A222D)
val DeepCard = Color(0xFF123744)
val Teal = Color(0xFF0FB39A)
val TealDark = Color(0xFF0A8F7D)
val Cyan = Color(0xFF38C6DF)
val Amber = Color(0xFFF5A93B)
val Red = Color(0xFFF2716B)
val Green = Color(0xFF22BD93)
val MutedLight = Color(0xFF9FB8C2)
/**
 * The top byte is alpha, so this is a translucent white that lets the surface beneath show
 * through.
 */
val LineDark = Color(0x1FFFFFFF)

// Figures of the service calculator.
val AccentWarm = Amber
/**
 * An alias, so it follows any change to Green.
 */
val AccentGood = Green
