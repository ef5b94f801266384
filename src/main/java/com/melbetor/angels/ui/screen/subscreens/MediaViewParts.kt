/*
 * Supplies the parts of the media settings screen. These are the title and back button, a Save
 * action that builds a MediaRequest from twelve string states, a scrolling form body, and five
 * dropdown menus. Every field lives in a MutableState holder owned by the caller: the form writes
 * the holders and Save reads them, so both must receive the same ones. Each dropdown is
 * OptionsMenu with a fixed option list and its own expanded flag, used inside an
 * ExposedDropdownMenuBox whose scope supplies menuAnchor and ExposedDropdownMenu.
 */
package com.melbetor.angels.ui.screen.subscreens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbetor.angels.data.MediaRequest
import com.melbetor.angels.ui.screen.BackButton
import com.melbetor.angels.ui.screen.SubColors
import com.melbetor.angels.ui.screen.fieldColors
import com.melbetor.angels.viewmodel.AgentViewModel

// Pieces of MediaView: top bar parts, the form body and the provider/voice/language menus.

@Composable
internal fun topBarTitle(name: String) {
    // The title includes the agent name after a dash.
    Text("Media — $name", fontWeight = FontWeight.Bold, fontSize = 18.sp)
}

@Composable
internal fun topBarNavigation(onBack: () -> Unit, c: SubColors) {
    // The back arrow is tinted with the palette's foreground color.
    BackButton(onBack, c.fg)
}

/** Save sends every field, in MediaRequest's order, then leaves the screen. */
@Composable
internal fun RowScope.topBarActions(
    viewModel: AgentViewModel, name: String, onBack: () -> Unit,
    visionProvider: MutableState<String>, visionModel: MutableState<String>,
    visionTimeout: MutableState<String>, visionDownloadTimeout: MutableState<String>,
    sttEnabled: MutableState<String>, sttProvider: MutableState<String>,
    sttModel: MutableState<String>, sttLanguage: MutableState<String>,
    ttsProvider: MutableState<String>, ttsVoice: MutableState<String>,
    ttsModel: MutableState<String>, autoTts: MutableState<String>,
) {
    // Every value is sent as a string, timeouts and on/off flags included, so nothing is parsed or
    // checked here. onBack runs in the same click, right after saveMedia returns.
    TextButton(onClick = {
        viewModel.saveMedia(name, MediaRequest(
            visionProvider.value, visionModel.value, visionTimeout.value, visionDownloadTimeout.value,
            sttEnabled.value, sttProvider.value, sttModel.value, sttLanguage.value,
            ttsProvider.value, ttsVoice.value, ttsModel.value, autoTts.value,
        ))
        onBack()
    }) { Text("Save", fontWeight = FontWeight.Bold) }
}

@Composable
internal fun ColumnScope.screenContent(
    p: PaddingValues, c: SubColors,
    visionProviderExpanded: MutableState<Boolean>, visionProvider: MutableState<String>,
    visionModel: MutableState<String>, visionTimeout: MutableState<String>, visionDownloadTimeout: MutableState<String>,
    sttEnabled: MutableState<String>, sttProviderExpanded: MutableState<Boolean>, sttProvider: MutableState<String>,
    sttModel: MutableState<String>, sttLanguageExpanded: MutableState<Boolean>, sttLanguage: MutableState<String>,
    ttsProviderExpanded: MutableState<Boolean>, ttsProvider: MutableState<String>,
    ttsVoiceExpanded: MutableState<Boolean>, ttsVoice: MutableState<String>,
    ttsModel: MutableState<String>, autoTts: MutableState<String>,
) {
    // The form is taller than a small phone's screen, so it scrolls.
    Column(Modifier.verticalScroll(rememberScrollState())) {
        // Passes the form's padding together with every value holder and expanded flag. Each menu
        // has its own expanded flag, so the menus open and close independently.
        with(MediaViewColumnContent(
            p, c, visionProviderExpanded, visionProvider, visionModel, visionTimeout, visionDownloadTimeout,
            sttEnabled, sttProviderExpanded, sttProvider, sttModel, sttLanguageExpanded, sttLanguage,
            ttsProviderExpanded, ttsProvider, ttsVoiceExpanded, ttsVoice, ttsModel, autoTts,
        )) { invoke() }
    }
}

/** A read-only field anchoring a menu over options; picking one sets state and closes the menu. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ExposedDropdownMenuBoxScope.OptionsMenu(
    label: String, options: List<String>,
    state: MutableState<String>, colors: SubColors, expanded: MutableState<Boolean>,
) {
    // readOnly with an empty onValueChange means typing never changes the value; only picking a
    // menu option does. menuAnchor marks this field as the anchor the menu attaches to, and the
    // field has a fixed width of 160 dp.
    OutlinedTextField(
        value = state.value, onValueChange = {}, readOnly = true, singleLine = true,
        label = { Text(label, color = colors.muted) },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value) },
        colors = fieldColors(),
        modifier = Modifier.menuAnchor().width(160.dp),
    )
    // Dismissing the menu only closes it; the current value stays.
    ExposedDropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
        // A blank option is shown as a dash so the row still has visible text. Picking it stores
        // the blank string itself, not the dash.
        options.forEach { option ->
            DropdownMenuItem(
                text = { Text(option.ifBlank { "—" }) },
                onClick = { state.value = option; expanded.value = false },
            )
        }
    }
}

/**
 * The five menus below differ only in label and option list. The state and expanded flag passed to
 * each must be the pair that belongs to the same field.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.VisionProviderMenu(state: MutableState<String>, colors: SubColors, expanded: MutableState<Boolean>) =
    OptionsMenu("Provider", VISION_PROVIDERS, state, colors, expanded)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.SttProviderMenu(state: MutableState<String>, colors: SubColors, expanded: MutableState<Boolean>) =
    OptionsMenu("Provider", STT_PROVIDERS, state, colors, expanded)

/**
 * The language is picked from MEDIA_LANGUAGES whatever STT provider is chosen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.SttLanguageMenu(state: MutableState<String>, colors: SubColors, expanded: MutableState<Boolean>) =
    OptionsMenu("Language", MEDIA_LANGUAGES, state, colors, expanded)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.TtsProviderMenu(state: MutableState<String>, colors: SubColors, expanded: MutableState<Boolean>) =
    OptionsMenu("Provider", TTS_PROVIDERS, state, colors, expanded)

/**
 * The voice choices are always TTS_VOICES, whatever TTS provider is chosen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.TtsVoiceMenu(state: MutableState<String>, colors: SubColors, expanded: MutableState<Boolean>) =
    OptionsMenu("Voice", TTS_VOICES, state, colors, expanded)
