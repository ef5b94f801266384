/*
 * Each value is read from the palette once, when this file's class initialises.
 */
package com.melbetor.angels.ui.theme

// Lower-case names the screens use for the palette in Color.kt. They live in their own file:
// in Color.kt, black and Black would both compile to ColorKt.getBlack() and clash.

val black = Black
val white = White
val gray100 = Gray100
val gray300 = Gray300
val gray500 = Gray500
val gray700 = Gray700
val gray800 = Gray800
val gray900 = Gray900
val green = Green
val red = Red
/**
 * Amber keeps its capital letter and aliases Yellow.
 */
val Amber = Yellow
val chatWallpaperLight = ChatWallpaperLight
val accentPresets = AccentPresets
