/*
 * Draws the shared chrome for the Home views: a row of header section icons and a floating
 * pill-shaped bottom navigation bar. Both read the accent color from LocalAccent and derive their
 * other colors from isDarkTheme, so they follow the current theme. The caller owns navigation
 * state. It passes the active view or tab as a string, and each icon or tab only reports taps
 * through its callback. MelbetorBottomNav lays out four HomeNavItem tabs, and each tab draws its
 * own highlight and optional count badge.
 */
package com.melbetor.angels.ui.screen

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbetor.angels.ui.theme.LocalAccent
import com.melbetor.angels.ui.theme.black
import com.melbetor.angels.ui.theme.textSecondary
import com.melbetor.angels.ui.theme.white

// Reusable header icons + glass bottom nav for the Home views.

/** Header section icons: Files · Inbox · Crons · Settings. */
@Composable
fun HeaderSectionIcons(
    activeView: String?,
    isDarkTheme: Boolean,
    onFiles: () -> Unit,
    onInbox: () -> Unit,
    onCrons: () -> Unit,
    onSettings: () -> Unit
) {
    // An icon gets the accent tint only when activeView equals its key string; null or any other
    // value leaves every icon muted.
    val accent = LocalAccent.current
    val muted = textSecondary(isDarkTheme)
    // Files has no active key, so its tint stays muted even while its view is open.
    IconButton(onClick = onFiles) {
        Icon(Icons.Filled.FolderOpen, "Files", modifier = Modifier.size(21.dp), tint = muted)
    }
    // The keys compared below are exactly "inbox", "crons" and "settings"; any other spelling or
    // casing leaves the icon muted.
    IconButton(onClick = onInbox) {
        Icon(
            Icons.Filled.Inbox,
            "Inbox",
            modifier = Modifier.size(21.dp),
            tint = if (activeView == "inbox") accent else muted
        )
    }
    IconButton(onClick = onCrons) {
        Icon(
            Icons.Filled.Timer,
            "Crons",
            modifier = Modifier.size(21.dp),
            tint = if (activeView == "crons") accent else muted
        )
    }
    IconButton(onClick = onSettings) {
        Icon(
            Icons.Filled.Settings,
            "Settings",
            modifier = Modifier.size(21.dp),
            tint = if (activeView == "settings") accent else muted
        )
    }
}

/** Glassy floating pill bottom nav: SmartToy → Angels, SupportAgent → Secretary, Code → Coding, Forum → Messenger. Translucent fill + hairline border + soft drop shadow + pill-shaped active tab. */
@Composable
fun MelbetorBottomNav(
    current: String,
    isDarkTheme: Boolean,
    onAngels: () -> Unit,
    onMessenger: () -> Unit,
    onSecretary: () -> Unit = {},
    onCoding: () -> Unit = {},
    pendingCount: Int = 0
) {
    // In dark mode the pill is black at 78% opacity with white labels and a white border at 10%.
    // The selected tab fill is the accent at only 16%, so the full-accent icon and label stay
    // readable on top of it.
    val accent = LocalAccent.current
    val navBg = (if (isDarkTheme) black else white).copy(alpha = .78f)
    val navFg = if (isDarkTheme) white else black
    val navSelected = accent.copy(alpha = .16f)
    val navBorder = if (isDarkTheme) white.copy(alpha = .10f) else black.copy(alpha = .07f)
    // The outer wrapper is transparent so only the pill (not the area behind it) is glassy/translucent.
    // navigationBarsPadding() on the wrapper clears the system navigation bar on edge-to-edge devices.
    Box(
        modifier = Modifier.fillMaxWidth().navigationBarsPadding().background(Color.Transparent).padding(start = 18.dp, top = 8.dp, end = 18.dp, bottom = 14.dp),
        contentAlignment = Alignment.Center
    ) {
        // The shadow uses the same 32.dp rounded shape as the Surface, so it follows the pill
        // outline. With a height of 64.dp, the 32.dp radius makes both ends full semicircles.
        Surface(
            modifier = Modifier.fillMaxWidth().height(64.dp).shadow(8.dp, RoundedCornerShape(32.dp)),
            shape = RoundedCornerShape(32.dp),
            color = navBg,
            tonalElevation = 0.dp,
            border = BorderStroke(0.5.dp, navBorder)
        ) {
            // Each tab gets weight 1f, so the four tabs split the width evenly and SpaceBetween
            // has no leftover space to distribute.
            Row(
                modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The Angels tab is selected by the key "agents", not "angels", so callers must
                // pass that string as current.
                HomeNavItem(Modifier.weight(1f), current == "agents", "Angels", Icons.Filled.SmartToy, accent, navFg, navSelected, onClick = onAngels)
                // Only the Secretary tab carries a badge, and its count comes from pendingCount.
                HomeNavItem(
                    Modifier.weight(1f),
                    current == "secretary",
                    "Secretary",
                    Icons.Filled.SupportAgent,
                    accent,
                    navFg,
                    navSelected,
                    badgeCount = pendingCount,
                    onClick = onSecretary
                )
                // onSecretary and onCoding default to empty lambdas. Without handlers these tabs
                // still render and can show as selected, but taps on them do nothing.
                HomeNavItem(Modifier.weight(1f), current == "coding", "Coding", Icons.Filled.Code, accent, navFg, navSelected, onClick = onCoding)
                HomeNavItem(Modifier.weight(1f), current == "messenger", "Messenger", Icons.Filled.Forum, accent, navFg, navSelected, onClick = onMessenger)
            }
        }
    }
}

/** One bottom nav tab; a positive badge count shows as a small badge, capped at "9+". */
@Composable
fun HomeNavItem(
    modifier: Modifier = Modifier,
    selected: Boolean,
    label: String,
    icon: ImageVector,
    selectedColor: Color,
    unselectedColor: Color,
    selectedBg: Color,
    badgeCount: Int = 0,
    onClick: () -> Unit
) {
    // The icon and label share one color: the accent when selected and the foreground color
    // otherwise.
    val color = if (selected) selectedColor else unselectedColor
    // clip comes before background and clickable, so both the selected fill and the press ripple
    // are cut to the rounded 32.dp shape.
    Column(
        modifier = modifier
            .fillMaxHeight()
            .clip(RoundedCornerShape(32.dp))
            .background(if (selected) selectedBg else Color.Transparent)
            .padding(vertical = 6.dp)
            .clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            Icon(icon, label, modifier = Modifier.size(22.dp), tint = color)
            // A count of zero or below hides the badge entirely.
            if (badgeCount > 0) {
                // The badge aligns to the icon's top-end corner, then shifts 8.dp right and 4.dp
                // up so it overhangs that corner. The 15.dp minimum width with an 8.dp corner
                // radius keeps a single digit nearly circular.
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 8.dp, y = (-4).dp)
                        .defaultMinSize(minWidth = 15.dp)
                        .background(Color(0xFFE0245E), shape = RoundedCornerShape(8.dp))
                        .padding(horizontal = 4.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Counts above 9 collapse to "9+": 3 shows "3" and 12 shows "9+", so the badge
                    // never holds more than two characters.
                    Text(if (badgeCount > 9) "9+" else badgeCount.toString(), color = white, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        Spacer(Modifier.height(2.dp))
        // maxLines = 1 keeps a long label from wrapping inside the fixed 64.dp bar. Selected tabs
        // switch the label to SemiBold.
        Text(label, color = color, fontSize = 11.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium, maxLines = 1)
    }
}
