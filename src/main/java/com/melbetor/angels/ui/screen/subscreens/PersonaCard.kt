/*
 * Renders one persona as a themed card with an icon, the persona's name, an optional description
 * and an Apply button. Tapping Apply hands the persona's path, the given language and the name to
 * the caller's callback. The button is disabled while the persona's soul file does not exist.
 */
package com.melbetor.angels.ui.screen.subscreens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbetor.angels.data.PersonaInfo
import com.melbetor.angels.ui.screen.subColors
import com.melbetor.angels.viewmodel.AgentViewModel

@Composable
fun PersonaCard(
    name: String,
    persona: PersonaInfo,
    lang: String,
    viewModel: AgentViewModel,
    isDarkTheme: Boolean = false,
    onBack: () -> Unit,
    onApplyPersona: (String, String, String) -> Unit
) {
    // The icon is cached per persona id, so recomposing with the same persona reuses it rather
    // than calling personaIcon again.
    val icon = remember(persona.id) { personaIcon(persona.id) }
    // The palette follows isDarkTheme and supplies the surface, fg and muted colors used below.
    val c = subColors(isDarkTheme)
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(6.dp), colors = CardDefaults.cardColors(containerColor = c.surface)) {
        Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(icon, fontSize = 28.sp)
            Spacer(Modifier.width(12.dp))
            // weight(1f) makes the text column take whatever width the icon and spacer leave.
            Column(modifier = Modifier.weight(1f)) {
                Text(persona.name, color = c.fg, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // Blank or whitespace-only descriptions are skipped, so no empty line is drawn.
                if (persona.description.isNotBlank()) Text(persona.description, color = c.muted, fontSize = 11.sp)
                Spacer(Modifier.height(4.dp))
                // The arguments are passed as path, lang, name, in that order.
                TextButton(
                    onClick = { onApplyPersona(persona.path, lang, persona.name) }, enabled = persona.soulExists
                ) {
                    // Button label; dimmed when the persona's soul file is missing
                    Text("Apply", color = if (persona.soulExists) c.fg else c.muted, fontSize = 12.sp)
                }
            }
        }
    }
}
