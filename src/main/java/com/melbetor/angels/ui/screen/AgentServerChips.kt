/*
 * Draws a horizontally scrollable row of filter chips for picking one server name or none, and
 * writes the pick into the selectedServer state that the caller owns. A null value means no server
 * is picked, and the leading "All" chip shows that case. Any other value highlights the chip whose
 * name equals it. The caller holds the state, so this row and any code that reads the same value
 * both update on each click.
 */
package com.melbetor.angels.ui.screen

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbetor.angels.ui.theme.Gray100
import com.melbetor.angels.ui.theme.Gray500
import com.melbetor.angels.ui.theme.Gray600
import com.melbetor.angels.ui.theme.Gray700
import com.melbetor.angels.ui.theme.Gray800

@Composable
internal fun AgentServerChips(
    isDarkTheme: Boolean, muted: Color, fg: Color,
    serverNames: List<String>, selectedServer: MutableState<String?>
) {
    // horizontalScroll lets a long list of names run past the screen width instead of wrapping or
    // clipping.
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // This chip is selected only while the state is null, and clicking it clears any server
        // pick.
        FilterChip(
            selected = selectedServer.value == null,
            onClick = { selectedServer.value = null },
            label = { AllServersLabel() },
            colors = FilterChipDefaults.filterChipColors(
                containerColor = if (isDarkTheme) Gray800 else Gray100,
                labelColor = muted,
                selectedContainerColor = if (isDarkTheme) Gray700 else Gray100,
                selectedLabelColor = fg
            ),
            border = FilterChipDefaults.filterChipBorder(
                enabled = true,
                selected = selectedServer.value == null,
                borderColor = if (isDarkTheme) Gray600 else Color(0xFFD0D0D0),
                selectedBorderColor = if (isDarkTheme) Gray500 else Color(0xFFB0B0B0),
                borderWidth = 1.dp
            )
        )

        // Chips follow list order and are matched by string equality. For names ["a","b"] with
        // state "b", only the second chip is selected. Duplicate names would be selected together.
        serverNames.forEach { name ->
            val isSelected = selectedServer.value == name
            FilterChip(
                selected = isSelected,
                onClick = { selectedServer.value = name },
                label = { ServerChipLabel(name) },
                colors = FilterChipDefaults.filterChipColors(
                    containerColor = if (isDarkTheme) Gray800 else Gray100,
                    labelColor = muted,
                    selectedContainerColor = if (isDarkTheme) Gray700 else Gray100,
                    selectedLabelColor = fg
                ),
                border = FilterChipDefaults.filterChipBorder(
                    enabled = true,
                    selected = isSelected,
                    borderColor = if (isDarkTheme) Gray600 else Color(0xFFD0D0D0),
                    selectedBorderColor = if (isDarkTheme) Gray500 else Color(0xFFB0B0B0),
                    borderWidth = 1.dp
                )
            )
        }
    }
}

@Composable
private fun AllServersLabel() {
    Text("All", fontSize = 12.sp)
}

@Composable
private fun ServerChipLabel(name: String) {
    // A single line with an ellipsis keeps long server names from making one chip taller than the
    // others.
    Text(name, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
}
