/*
 * Renders a settings block whose switch decides whether all users are allowed and, when off,
 * reveals a field for a comma-separated number list. Both controls read and write caller-owned
 * MutableState holders, so the caller keeps the values and this block recomposes when they change.
 */
package com.melbetor.angels.feature.whatsapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melbetor.angels.ui.screen.SubColors
import com.melbetor.angels.ui.screen.fieldColors

/**
 * Switching back on only hides the field, so whatever was typed stays in allowedUsers.
 */
@Composable
fun AllowUsersSection(
    isDarkTheme: Boolean,
    colors: SubColors,
    allowAllUsers: MutableState<Boolean>,
    allowedUsers: MutableState<String>,
) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column the leftover width, which pushes the Switch to the
            // row's end.
            Column(Modifier.weight(1f)) {
                Text("Allow all users", color = colors.fg, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text("Disable to restrict incoming numbers", color = colors.muted, fontSize = 11.sp)
            }
            Switch(
                checked = allowAllUsers.value,
                onCheckedChange = { allowAllUsers.value = it },
            )
        }
        // The allow-list field is only shown while access is restricted
        if (!allowAllUsers.value) {
            // The value is stored exactly as typed, spaces included, as in "628XXX, 628YYY".
            // Nothing here splits or checks it.
            OutlinedTextField(
                value = allowedUsers.value,
                onValueChange = { allowedUsers.value = it },
                label = { Text("except numbers (comma-separated)", color = colors.muted) },
                placeholder = { Text("628XXX, 628YYY", color = colors.muted) },
                modifier = Modifier.fillMaxWidth(),
                colors = fieldColors(isDarkTheme),
            )
        }
    }
}
