/*
 * Builds the body of the form for creating a custom persona preset: three labelled text fields and
 * a Cancel/Create button row. All form state lives in MutableState holders passed in by the
 * caller, so the form only reads and writes state it does not own. The small private callable
 * classes are the event handlers, and each one writes to one of those shared holders. Create
 * passes the three current values to AgentViewModel.createPersona, then clears the fields and sets
 * showCreate to false. Cancel only sets showCreate to false.
 */
package com.melbetor.angels.ui.screen.subscreens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbetor.angels.ui.screen.SubColors
import com.melbetor.angels.ui.screen.fieldColors
import com.melbetor.angels.viewmodel.AgentViewModel

/**
 * Only hides the form by setting the flag to false; the typed text is left in the holders, so
 * reopening the form shows the previous input.
 */
private class DismissCreate(private val showCreate: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showCreate.value = false }
}

private class CreateClick(
    private val viewModel: AgentViewModel,
    private val presetName: MutableState<String>,
    private val presetDescription: MutableState<String>,
    private val presetInstructions: MutableState<String>,
    private val showCreate: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The view model is called before the reset because the arguments are read from the same
     * holders; clearing first would send three empty strings.
     */
    override fun invoke() {
        viewModel.createPersona(
            presetName.value,
            presetDescription.value,
            presetInstructions.value,
        )
        // The fields are reset after a successful submit so the next opening of the form starts
        // empty, unlike after Cancel.
        presetName.value = ""
        presetDescription.value = ""
        presetInstructions.value = ""
        showCreate.value = false
    }
}

/**
 * Writing each keystroke straight into the holder is what makes the field show the new text,
 * because the field's value is read from that same holder on recomposition.
 */
private class PresetNameChanged(private val presetName: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) { presetName.value = value }
}

/**
 * Passed as the field's placeholder, so it is shown only while the name field is empty.
 */
@Composable
private fun PresetNamePlaceholder(colors: SubColors) {
    Text("e.g. Performance Reviewer", fontSize = 13.sp, color = colors.subtle)
}

private class PresetDescriptionChanged(
    private val presetDescription: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) { presetDescription.value = value }
}

@Composable
private fun PresetDescriptionPlaceholder(colors: SubColors) {
    Text(
        "One-line description in persona list",
        fontSize = 13.sp,
        color = colors.subtle,
    )
}

private class PresetInstructionsChanged(
    private val presetInstructions: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) { presetInstructions.value = value }
}

/**
 * The embedded line breaks show a multi-line template inside the instructions field, which has
 * room for at least four lines.
 */
@Composable
private fun PresetInstructionsPlaceholder(colors: SubColors) {
    Text(
        "You are ...\n\nGoals:\n- ...",
        fontSize = 12.sp,
        color = colors.subtle,
    )
}

/** Card body of the custom persona preset form in PersonasView. */
class PersonasCardContent(
    private val colors: SubColors,
    private val isDarkTheme: Boolean,
    private val viewModel: AgentViewModel,
    private val presetName: MutableState<String>,
    private val presetDescription: MutableState<String>,
    private val presetInstructions: MutableState<String>,
    private val showCreate: MutableState<Boolean>,
) {
    /**
     * Declared as a ColumnScope extension, so it can only be called from inside a column-like
     * parent; it then lays out its own padded Column.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                Text("✨", fontSize = 20.sp)
                Spacer(Modifier.width(8.dp))
                Column {
                    Text(
                        "Create custom persona preset",
                        color = colors.fg,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        "Saved under custom personas and available for any angel.",
                        color = colors.subtle,
                        fontSize = 11.sp,
                    )
                }
            }

            Spacer(Modifier.height(12.dp))

            Text("Preset name", color = colors.muted, fontSize = 11.sp)
            Spacer(Modifier.height(4.dp))
            // remember with no keys keeps the first handler instance across recompositions, so it
            // keeps writing to the holder that was passed at first composition.
            OutlinedTextField(
                value = presetName.value,
                onValueChange = remember { PresetNameChanged(presetName) },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { PresetNamePlaceholder(colors) },
                singleLine = true,
                colors = fieldColors(isDarkTheme),
            )

            Spacer(Modifier.height(8.dp))

            Text("Description", color = colors.muted, fontSize = 11.sp)
            Spacer(Modifier.height(4.dp))
            OutlinedTextField(
                value = presetDescription.value,
                onValueChange = remember { PresetDescriptionChanged(presetDescription) },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { PresetDescriptionPlaceholder(colors) },
                singleLine = true,
                colors = fieldColors(isDarkTheme),
            )

            Spacer(Modifier.height(8.dp))

            Text("Instructions", color = colors.muted, fontSize = 11.sp)
            Spacer(Modifier.height(4.dp))
            // Unlike the two single-line fields, instructions wrap freely; minLines = 4 together
            // with heightIn(min = 100.dp) keeps the box tall even when it is empty.
            OutlinedTextField(
                value = presetInstructions.value,
                onValueChange = remember { PresetInstructionsChanged(presetInstructions) },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 100.dp),
                placeholder = { PresetInstructionsPlaceholder(colors) },
                singleLine = false,
                minLines = 4,
                colors = fieldColors(isDarkTheme),
            )

            Spacer(Modifier.height(12.dp))

            // Arrangement.End pushes Cancel and Create to the right edge, with an 8 dp gap between
            // them.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = androidx.compose.ui.Alignment.Top,
            ) {
                // The dismiss handler is remembered like the field handlers, so it also stays
                // bound to the first showCreate holder it received.
                OutlinedButton(
                    onClick = remember { DismissCreate(showCreate) },
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.muted),
                    border = BorderStroke(1.dp, colors.divider),
                ) { Text("Cancel") }
                Spacer(Modifier.width(8.dp))
                // CreateClick is not remembered, so a new instance is built on every
                // recomposition. The button is enabled only when the name is not blank: "   "
                // keeps it disabled and "a" enables it. Description and instructions may be empty.
                Button(
                    onClick = CreateClick(viewModel, presetName, presetDescription, presetInstructions, showCreate),
                    enabled = presetName.value.isNotBlank(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colors.fg,
                        contentColor = colors.bg,
                    ),
                ) { Text("Create") }
            }
        }
    }
}
