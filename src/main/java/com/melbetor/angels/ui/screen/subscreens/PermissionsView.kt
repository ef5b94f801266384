/*
 * Edits two permission lists for an agent. Admin ids and user commands are joined into
 * comma-separated strings for two text fields. Save splits them back with splitList and passes
 * both lists to savePermissions.
 */
package com.melbetor.angels.ui.screen.subscreens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbetor.angels.data.PermissionsResponse
import com.melbetor.angels.ui.screen.SubScreen
import com.melbetor.angels.ui.screen.TopBar
import com.melbetor.angels.ui.screen.fieldColors
import com.melbetor.angels.ui.screen.subColors
import com.melbetor.angels.viewmodel.AgentViewModel

/** Admin ids and the commands any user may run, each edited as a comma-separated list. */
@Composable
fun PermissionsView(name: String, data: PermissionsResponse?, viewModel: AgentViewModel, isDarkTheme: Boolean = false, onBack: () -> Unit) {
    val c = subColors(isDarkTheme)
    // A null response or null list gives an empty field; a list such as a and b becomes the text
    // "a, b".
    val admin = remember { mutableStateOf(data?.admin.orEmpty().joinToString(", ")) }
    // Seeded once by remember, so a later response does not overwrite text the user is editing.
    val userCommands = remember { mutableStateOf(data?.userCommands.orEmpty().joinToString(", ")) }
    Scaffold(topBar = {
        TopBar("Permissions — $name", isDarkTheme, onBack) {
            // Both lists are sent on every save, even when only one was edited. How blanks and
            // extra spaces are treated is left to splitList.
            TextButton(onClick = { viewModel.savePermissions(name, splitList(admin.value), splitList(userCommands.value)) }) {
                Text("Save", color = c.accent, fontWeight = FontWeight.Bold)
            }
        }
    }) { p ->
        SubScreen(isDarkTheme) {
            // The Scaffold's padding is applied first, then 16 dp more inside it.
            Column(Modifier.padding(p).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Admins (user ids, comma separated)", color = c.muted, fontSize = 11.sp)
                OutlinedTextField(admin.value, { admin.value = it }, Modifier.fillMaxWidth(), colors = fieldColors(isDarkTheme))
                Text("Commands every user may run", color = c.muted, fontSize = 11.sp)
                OutlinedTextField(userCommands.value, { userCommands.value = it }, Modifier.fillMaxWidth(), colors = fieldColors(isDarkTheme))
            }
        }
    }
}
