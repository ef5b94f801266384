/*
 * Provides the shared building blocks for the settings screens: spacing and radius constants, a
 * themed text-field colour set, a full-screen background column, a top bar with a back arrow,
 * settings rows and dividers, a theme-chip label, a confirm dialog and a spinner. Every composable
 * that takes isDarkTheme gets its palette from subColors and reads fg, bg, accent, muted, divider
 * or surface from it, so one palette change reaches all of them. None of these pieces keeps state
 * of its own. Callers pass in values and callbacks and own whatever state sits behind them.
 */
package com.melbetor.angels.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbetor.angels.ui.theme.Red
import com.melbetor.angels.ui.theme.ThemeColor

/* File: ScreenKit.kt
   Purpose: The pieces every sub-screen and the settings list share. */

/** Paddings used by the sub-screens. */
object Spacing {
    val md = 12.dp
    val scr = 16.dp
    val xxl = 32.dp
}

/** Corner radii used by the sub-screens. */
object Shapes {
    val md = 12.dp
}

/** Outlined text field colours for the current theme. */
@Composable
fun fieldColors(isDarkTheme: Boolean = true): TextFieldColors {
    // Only these seven colour slots are overridden. Every other slot, such as error, disabled and
    // container colours, keeps the OutlinedTextFieldDefaults value.
    val c = subColors(isDarkTheme)
    return OutlinedTextFieldDefaults.colors(
        focusedTextColor = c.fg,
        unfocusedTextColor = c.fg,
        focusedBorderColor = c.accent,
        unfocusedBorderColor = c.divider,
        cursorColor = c.accent,
        focusedLabelColor = c.accent,
        unfocusedLabelColor = c.muted,
    )
}

/** Full-screen background for a sub-screen. It does not scroll, since callers hold lazy lists. */
@Composable
fun SubScreen(isDarkTheme: Boolean, content: @Composable ColumnScope.() -> Unit) {
    // Passing content straight to Column gives callers a ColumnScope receiver, so children can use
    // weight or align.
    Column(Modifier.fillMaxSize().background(subColors(isDarkTheme).bg), content = content)
}

/** Top bar with a back arrow, for a Scaffold's topBar. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TopBar(
    title: String,
    isDarkTheme: Boolean,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
) {
    val c = subColors(isDarkTheme)
    // The bar's container takes the same bg as SubScreen, so it blends into the background below
    // it. c.fg is handed to BackButton together with onBack, and any actions lambda, such as a
    // Save button, is drawn at the trailing edge.
    TopAppBar(
        title = { Text(title, fontWeight = FontWeight.Bold, fontSize = 18.sp) },
        navigationIcon = { BackButton(onBack, c.fg) },
        actions = actions,
        colors = TopAppBarDefaults.topAppBarColors(containerColor = c.bg, titleContentColor = c.fg),
    )
}

/** One clickable settings entry: icon, title and a muted subtitle. */
@Composable
fun SettingsRow(
    icon: ImageVector,
    title: String,
    subtitle: String?,
    isDarkTheme: Boolean,
    onClick: () -> Unit,
) {
    val c = subColors(isDarkTheme)
    // clickable comes before padding in the chain, so the whole padded area, not just the content,
    // responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = c.accent, modifier = Modifier.size(22.dp))
        Column {
            Text(title, color = c.fg, fontSize = 15.sp)
            // A null subtitle draws nothing and the row stays one line tall, while an empty string
            // still adds an empty Text.
            if (subtitle != null) Text(subtitle, color = c.muted, fontSize = 12.sp)
        }
    }
}

/** Thin line between settings entries. */
@Composable
fun SettingsDivider(color: Color) {
    // The 54.dp start inset is 18.dp row padding + 22.dp icon + 14.dp gap, so the line starts
    // under the row's title rather than under its icon.
    HorizontalDivider(modifier = Modifier.padding(start = 54.dp), thickness = 0.5.dp, color = color)
}

/** A theme chip's label: accent and bold when selected, muted otherwise. */
@Composable
fun ThemeChipLabel(option: ThemeColor, selected: Boolean, accent: Color, muted: Color) {
    Text(
        option.label,
        color = if (selected) accent else muted,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        fontSize = 13.sp,
    )
}

/** Confirm/cancel dialog. Confirm only calls [onConfirm], which decides when to close. */
@Composable
fun ConfirmationDialog(
    title: String,
    message: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    isDarkTheme: Boolean,
) {
    val c = subColors(isDarkTheme)
    // A tap outside the dialog or the back key also goes to onDismiss, the same path as Cancel, so
    // callers clear their dialog state in one place. The confirm label is always red "Delete",
    // whatever title is passed.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text("Delete", color = Red) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel", color = c.muted) } },
        title = { Text(title, color = c.fg, fontWeight = FontWeight.Bold) },
        text = { Text(message, color = c.muted) },
        containerColor = c.surface,
        titleContentColor = c.fg,
    )
}

/** A spinner centred in [modifier]; without [color] it takes the theme accent. */
@Composable
fun LoadingIndicator(
    color: Color = Color.Unspecified,
    size: Dp = 24.dp,
    modifier: Modifier = Modifier,
    isDarkTheme: Boolean = false,
) {
    // Color.Unspecified is the "no colour given" value. takeOrElse keeps any specified colour and
    // only otherwise looks up the accent, so an explicit colour skips the palette lookup.
    val tint = color.takeOrElse { subColors(isDarkTheme).accent }
    Box(modifier, contentAlignment = Alignment.Center) {
        // The stroke width depends on size. For example, a 12.dp spinner draws a 1.5.dp stroke,
        // while exactly 16.dp and the 24.dp default both draw 3.dp.
        CircularProgressIndicator(
            modifier = Modifier.size(size),
            color = tint,
            strokeWidth = if (size < 16.dp) 1.5.dp else 3.dp,
        )
    }
}
