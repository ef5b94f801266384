/*
 * Lists persona presets and asks for confirmation before applying one. PersonasView owns the
 * create-form fields and an applyTarget triple, and PersonasViewSubContent draws the list. A
 * card's apply request reaches PersonasViewApplyAction, which only stores the triple. Whenever the
 * stored path is not blank, PersonasView shows an AlertDialog: confirming calls applyPersona, and
 * every way out resets the triple to blanks. List keys carry a language prefix, and the header
 * toggles showCreate, which governs the create form.
 */
package com.melbetor.angels.ui.screen.subscreens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbetor.angels.data.PersonaInfo
import com.melbetor.angels.data.PersonasResponse
import com.melbetor.angels.ui.screen.SubColors
import com.melbetor.angels.ui.screen.SubScreen
import com.melbetor.angels.ui.screen.TopBar
import com.melbetor.angels.ui.screen.subColors
import com.melbetor.angels.viewmodel.AgentViewModel

/**
 * Persona presets in English and Portuguese. Apply asks first, then applies the preset (the view
 * model restarts the agent); "+ New preset" opens the create form.
 */
@Composable
fun PersonasView(name: String, data: PersonasResponse?, viewModel: AgentViewModel, isDarkTheme: Boolean = false, onBack: () -> Unit) {
    val c = subColors(isDarkTheme)
    // Shared by the header toggle and the create form. The form's text holders are also remembered
    // here, so their text survives closing and reopening the form.
    val showCreate = remember { mutableStateOf(false) }
    val presetName = remember { mutableStateOf("") }
    val presetDescription = remember { mutableStateOf("") }
    val presetInstructions = remember { mutableStateOf("") }
    // path, lang, display name; a blank path means no apply is pending.
    val applyTarget = remember { mutableStateOf(Triple("", "", "")) }
    Scaffold(topBar = { TopBar("Personas — $name", isDarkTheme, onBack) }) { p ->
        SubScreen(isDarkTheme) {
            PersonasViewSubContent(
                p, data?.en ?: emptyList(), data?.pt ?: emptyList(), c, showCreate, isDarkTheme,
                presetName, presetDescription, presetInstructions, viewModel, name, onBack, applyTarget,
            )
        }
    }
    // Reading applyTarget here makes this function recompose when a card sets it, and that is what
    // brings up the dialog. Destructuring follows the triple's order: path, lang, display name.
    val (path, lang, displayName) = applyTarget.value
    if (path.isNotBlank()) {
        // Confirm passes path and lang to applyPersona, then clears the target so the dialog
        // closes at once. The display name is used only in the title.
        AlertDialog(
            onDismissRequest = { applyTarget.value = Triple("", "", "") },
            confirmButton = {
                TextButton(onClick = { viewModel.applyPersona(name, path, lang); applyTarget.value = Triple("", "", "") }) { Text("Apply") }
            },
            dismissButton = { TextButton(onClick = { applyTarget.value = Triple("", "", "") }) { Text("Cancel", color = c.muted) } },
            title = { Text("Apply $displayName?", color = c.fg, fontWeight = FontWeight.Bold) },
            text = { Text("$name's soul is replaced by this persona and $name restarts.", color = c.muted) },
            containerColor = c.surface,
        )
    }
}

/** Preset count and the toggle of the create form. */
@Composable
internal fun PersonasHeader(c: SubColors, en: List<PersonaInfo>, pt: List<PersonaInfo>, showCreate: MutableState<Boolean>) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Both languages are counted together; for example, 5 English and 3 Portuguese presets
        // show "8 presets".
        Text("${en.size + pt.size} presets", color = c.muted, fontSize = 12.sp, modifier = Modifier.weight(1f))
        // The same button opens and closes the form, and its label follows the flag.
        TextButton(onClick = { showCreate.value = !showCreate.value }) {
            Text(if (showCreate.value) "Close" else "+ New preset", color = c.accent, fontSize = 12.sp)
        }
    }
}

@Composable
internal fun PersonasEnHeader(c: SubColors) {
    Text("English", color = c.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
}

@Composable
internal fun PersonasPtHeader(c: SubColors) {
    Text("Português", color = c.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
}

// The language prefix keeps keys unique when both lists hold the same path.
internal fun PersonasEnKey(p: PersonaInfo): Any = "en:${p.path}"

/**
 * A path x becomes "pt:x", which can never equal an English key such as "en:x".
 */
internal fun PersonasPtKey(p: PersonaInfo): Any = "pt:${p.path}"

/** Records the persona a card asked to apply; PersonasView confirms it. */
internal class PersonasViewApplyAction(
    private val target: MutableState<Triple<String, String, String>>,
) : (String, String, String) -> Unit {
    /**
     * Storing a non-blank path here is what opens the confirmation dialog in PersonasView.
     */
    override fun invoke(path: String, lang: String, displayName: String) {
        target.value = Triple(path, lang, displayName)
    }
}

@Composable
internal fun PersonasCreateForm(
    c: SubColors, isDarkTheme: Boolean,
    presetName: MutableState<String>, presetDescription: MutableState<String>, presetInstructions: MutableState<String>,
    showCreate: MutableState<Boolean>, viewModel: AgentViewModel,
) {
    // with makes the content object the receiver, and its Content is called directly inside the
    // card.
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(6.dp), colors = CardDefaults.cardColors(containerColor = c.surface)) {
        with(PersonasCardContent(c, isDarkTheme, viewModel, presetName, presetDescription, presetInstructions, showCreate)) { Content() }
    }
}
