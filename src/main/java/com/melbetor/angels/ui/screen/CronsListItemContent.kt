/*
 * Renders the header row of a cron list inside a lazy list: a title with an optional total and
 * active summary on the left, and a count or loading label beside a refresh button on the right.
 * It keeps no state of its own; it only reads what the caller passes and forwards clicks through
 * onRefresh.
 */
package com.melbetor.angels.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbetor.angels.ui.theme.green

@Composable
internal fun LazyItemScope.CronsListItemContent(
    muted: Color,
    loading: Boolean,
    entries: List<CronEntry>,
    activeCount: Int,
    onRefresh: () -> Unit,
    isDarkTheme: Boolean,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        Arrangement.SpaceBetween,
        Alignment.CenterVertically
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text("Crons dos anjos", fontSize = 12.sp, color = muted)
            // The summary is hidden while loading and when the list is empty, so "0 no total" is
            // never shown.
            if (!loading && entries.isNotEmpty()) {
                Text(
                    "${entries.size} no total · $activeCount ativos",
                    fontSize = 10.sp,
                    color = if (activeCount > 0) green else muted
                )
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // While loading, this label shows the loading text in place of the entry count.
            Text(if (loading) "Atualizando..." else "${entries.size}", fontSize = 12.sp, color = muted)
            // Disabled while loading, so clicks do nothing until the caller sets loading back to
            // false.
            TextButton(onClick = onRefresh, enabled = !loading) {
                RefreshButtonLabel(isDarkTheme)
            }
        }
    }
}
