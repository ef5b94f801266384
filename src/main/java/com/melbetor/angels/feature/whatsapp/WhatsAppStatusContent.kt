/*
 * Shows a padded column of three label/value rows: whether the channel is enabled, whether it is
 * paired, and a free-text status. It holds no state of its own, so the caller supplies every value
 * and the panel simply redraws from its parameters.
 */
package com.melbetor.angels.feature.whatsapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melbetor.angels.ui.screen.SubColors
import com.melbetor.angels.ui.theme.green

@Composable internal fun WhatsAppStatusContent(colors: SubColors, enabled: Boolean, paired: Boolean, status: String) {
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The label's weight(1f) takes all leftover width, pushing the value to the row's right
        // edge; a true flag shows in green, a false one in the labels' muted color.
        Row(verticalAlignment = Alignment.CenterVertically) { Text("Canal", modifier = Modifier.weight(1f), color = colors.muted, fontSize = 13.sp); Text(if (enabled) "ativado" else "desativado", color = if (enabled) green else colors.muted, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
        Row(verticalAlignment = Alignment.CenterVertically) { Text("Pareamento", modifier = Modifier.weight(1f), color = colors.muted, fontSize = 13.sp); Text(if (paired) "pareado ✅" else "não pareado", color = if (paired) green else colors.muted, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
        // ifBlank swaps an empty or whitespace-only status, such as "  ", for "-", so the row
        // never looks empty.
        Row(verticalAlignment = Alignment.CenterVertically) { Text("Status", modifier = Modifier.weight(1f), color = colors.muted, fontSize = 13.sp); Text(status.ifBlank { "-" }, color = colors.fg, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
    }
}
