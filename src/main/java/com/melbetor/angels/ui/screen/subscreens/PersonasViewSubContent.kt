/*
 * Lays out the persona screen body as one scrolling lazy column: a header, then a create form only
 * while showCreate holds true, then a section for each language list, skipped when that list is
 * empty. Because showCreate.value is read here, changing it recomposes the column and adds or
 * drops the form.
 */
package com.melbetor.angels.ui.screen.subscreens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.melbetor.angels.data.PersonaInfo
import com.melbetor.angels.ui.screen.SubColors
import com.melbetor.angels.viewmodel.AgentViewModel

// Body of the PersonasView sub screen: header, optional create form and the English / Portuguese preset lists.
@Composable
internal fun ColumnScope.PersonasViewSubContent(
    padding: PaddingValues,
    enList: List<PersonaInfo>,
    ptList: List<PersonaInfo>,
    c: SubColors,
    showCreate: MutableState<Boolean>,
    isDarkTheme: Boolean,
    presetName: MutableState<String>,
    presetDescription: MutableState<String>,
    presetInstructions: MutableState<String>,
    viewModel: AgentViewModel,
    name: String,
    onBack: () -> Unit,
    applyTarget: MutableState<Triple<String, String, String>>,
) {
    // The scaffold padding is applied first, then a further 12dp inset, and rows sit 4dp apart.
    LazyColumn(modifier = Modifier.fillMaxSize().padding(padding).padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Create new
        item { PersonasHeader(c, enList, ptList, showCreate) }

        // Inline create form
        if (showCreate.value) { item { PersonasCreateForm(c, isDarkTheme, presetName, presetDescription, presetInstructions, showCreate, viewModel) } }

        // English presets
        if (enList.isNotEmpty()) { item { PersonasEnHeader(c) }
            // Keys must be unique across the whole column, English and Portuguese rows alike,
            // because Compose rejects duplicate keys. Stable keys also keep each row's remembered
            // apply action with its persona.
            items(enList, key = { PersonasEnKey(it) }) { p ->
                PersonaCard(name, p, "en", viewModel, isDarkTheme, onBack, remember { PersonasViewApplyAction(applyTarget) }) } }

        // Portuguese presets
        if (ptList.isNotEmpty()) { item { PersonasPtHeader(c) }
            // These rows work like the English rows but carry the "pt" tag. Remember runs per row,
            // so each card keeps one action across recompositions.
            items(ptList, key = { PersonasPtKey(it) }) { p ->
                PersonaCard(name, p, "pt", viewModel, isDarkTheme, onBack, remember { PersonasViewApplyAction(applyTarget) }) } }
    }
}
