/*
 * Renders a settings form for vision, speech-to-text and text-to-speech options by editing
 * MutableState holders that the caller owns. Every value and every dropdown's expanded flag is
 * passed in from outside. Edits therefore land in state the caller can read back, and the class
 * keeps no state of its own. Invoking an instance inside a ColumnScope draws three labelled
 * sections from top to bottom. On/off options are stored as strings and converted at each switch.
 * The provider, voice and language pickers are built by menu composables that each receive the
 * selected value, the colors and the same expanded flag the surrounding box toggles.
 */
package com.melbetor.angels.ui.screen.subscreens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melbetor.angels.ui.screen.SubColors
import com.melbetor.angels.ui.screen.fieldColors
import com.melbetor.angels.ui.theme.Green

/**
 * The opt-in is needed because ExposedDropdownMenuBox is marked experimental in material3. The
 * constructor only stores references to the holders, so two instances built from the same holders
 * edit the same values.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal class MediaViewColumnContent(
    private val padding: PaddingValues,
    private val colors: SubColors,
    private val visionProviderExpanded: MutableState<Boolean>,
    private val visionProvider: MutableState<String>,
    private val visionModel: MutableState<String>,
    private val visionTimeout: MutableState<String>,
    private val visionDownloadTimeout: MutableState<String>,
    private val sttEnabled: MutableState<String>,
    private val sttProviderExpanded: MutableState<Boolean>,
    private val sttProvider: MutableState<String>,
    private val sttModel: MutableState<String>,
    private val sttLanguageExpanded: MutableState<Boolean>,
    private val sttLanguage: MutableState<String>,
    private val ttsProviderExpanded: MutableState<Boolean>,
    private val ttsProvider: MutableState<String>,
    private val ttsVoiceExpanded: MutableState<Boolean>,
    private val ttsVoice: MutableState<String>,
    private val ttsModel: MutableState<String>,
    private val autoTts: MutableState<String>
) {
    /**
     * As an operator extension on ColumnScope, the form is drawn by calling the instance like a
     * function inside a column lambda. The caller's padding, such as scaffold insets, is applied
     * first and 16dp is added inside it. For example, a top inset of 56dp places the first header
     * 72dp down.
     */
    @Composable
    operator fun ColumnScope.invoke() = Column(
        Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // All three section headers share this small, bold, muted style, which sets them apart
        // from the 13sp field labels.
        Text("VISION", color = colors.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The box opens and closes by writing visionProviderExpanded. VisionProviderMenu gets
            // the same holder, so either side can change whether the list is shown.
            ExposedDropdownMenuBox(
                expanded = visionProviderExpanded.value,
                onExpandedChange = { visionProviderExpanded.value = it }
            ) { VisionProviderMenu(visionProvider, colors, visionProviderExpanded) }
            // weight(1f) gives the model field whatever width the provider dropdown leaves in the
            // row.
            OutlinedTextField(
                value = visionModel.value,
                onValueChange = { visionModel.value = it },
                modifier = Modifier.weight(1f),
                singleLine = true,
                colors = fieldColors(),
                label = { Text("Model", color = colors.muted) }
            )
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The number keyboard is only an input hint. Nothing here stops empty or non-digit
            // text from being written to visionTimeout.
            OutlinedTextField(
                value = visionTimeout.value,
                onValueChange = { visionTimeout.value = it },
                modifier = Modifier.weight(1f),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number
                ),
                singleLine = true,
                colors = fieldColors(),
                label = { Text("Timeout (s)", color = colors.muted) }
            )
            // Both timeout fields use weight(1f), so they split the row equally.
            OutlinedTextField(
                value = visionDownloadTimeout.value,
                onValueChange = { visionDownloadTimeout.value = it },
                modifier = Modifier.weight(1f),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number
                ),
                singleLine = true,
                colors = fieldColors(),
                label = { Text("Download timeout (s)", color = colors.muted) }
            )
        }

        Spacer(Modifier.height(4.dp))
        Text("STT", color = colors.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Enabled", color = colors.fg, fontSize = 13.sp)
            // The switch shows checked only when the string is exactly "true". Any other value,
            // such as "" or "True", shows unchecked. The first toggle rewrites the value as "true"
            // or "false".
            Switch(
                checked = sttEnabled.value == "true",
                onCheckedChange = { sttEnabled.value = it.toString() },
                colors = SwitchDefaults.colors(
                    checkedTrackColor = Green,
                    uncheckedTrackColor = colors.muted
                )
            )
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            ExposedDropdownMenuBox(
                expanded = sttProviderExpanded.value,
                onExpandedChange = { sttProviderExpanded.value = it }
            ) { SttProviderMenu(sttProvider, colors, sttProviderExpanded) }
            OutlinedTextField(
                value = sttModel.value,
                onValueChange = { sttModel.value = it },
                modifier = Modifier.weight(1f),
                singleLine = true,
                colors = fieldColors(),
                label = { Text("Model", color = colors.muted) }
            )
        }
        // Arrangement.Start keeps the language picker directly after the label instead of pushing
        // it to the far edge.
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The fixed 80dp width keeps the picker's starting position the same whatever the
            // label text measures.
            Text("Language:", modifier = Modifier.width(80.dp), color = colors.fg, fontSize = 13.sp)
            ExposedDropdownMenuBox(
                expanded = sttLanguageExpanded.value,
                onExpandedChange = { sttLanguageExpanded.value = it }
            ) { SttLanguageMenu(sttLanguage, colors, sttLanguageExpanded) }
        }

        Spacer(Modifier.height(4.dp))
        Text("TTS", color = colors.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Neither TTS box has a weight, so each takes the width its menu content asks for, and
            // the pair may not fill the row.
            ExposedDropdownMenuBox(
                expanded = ttsProviderExpanded.value,
                onExpandedChange = { ttsProviderExpanded.value = it }
            ) { TtsProviderMenu(ttsProvider, colors, ttsProviderExpanded) }
            ExposedDropdownMenuBox(
                expanded = ttsVoiceExpanded.value,
                onExpandedChange = { ttsVoiceExpanded.value = it }
            ) { TtsVoiceMenu(ttsVoice, colors, ttsVoiceExpanded) }
        }
        // The TTS model field sits outside any row, so fillMaxWidth stretches it across the whole
        // column, unlike the weighted model fields above.
        OutlinedTextField(
            value = ttsModel.value,
            onValueChange = { ttsModel.value = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            colors = fieldColors(),
            label = { Text("Model", color = colors.muted) }
        )
        // Without fillMaxWidth, this row is only as wide as its children. The switch therefore
        // sits 8dp after the label, while the STT switch is pushed to the far edge by
        // SpaceBetween.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text("Auto TTS:", color = colors.fg, fontSize = 13.sp)
            Spacer(Modifier.width(8.dp))
            // The switch follows the same string convention as the STT toggle: only "true" reads
            // as on, and toggling writes "true" or "false".
            Switch(
                checked = autoTts.value == "true",
                onCheckedChange = { autoTts.value = it.toString() },
                colors = SwitchDefaults.colors(
                    checkedTrackColor = Green,
                    uncheckedTrackColor = colors.muted
                )
            )
        }
    }
}
