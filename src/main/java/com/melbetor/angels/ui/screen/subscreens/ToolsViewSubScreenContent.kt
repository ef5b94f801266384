/*
 * Shows a scrollable list of toolset cards: a header row, then one card per entry of ALL_TOOLSETS,
 * each marked disabled when its key appears in the disabled list. The class implements a
 * composable function type that takes a ColumnScope, so an instance can be passed wherever such
 * content is expected, with its constructor values fixed for that instance.
 */
package com.melbetor.angels.ui.screen.subscreens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.melbetor.angels.ui.screen.SubColors
import com.melbetor.angels.viewmodel.AgentViewModel

internal class ToolsViewSubScreenContent(
    private val paddingValues: PaddingValues,
    private val colors: SubColors,
    private val disabled: List<String>,
    private val viewModel: AgentViewModel,
    private val name: String,
    private val onBack: () -> Unit
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(subScreen: ColumnScope) {
        LazyColumn(
            Modifier.fillMaxSize().padding(paddingValues).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            item { ToolsViewHeader(colors) }
            // Each entry is destructured into a key and a label. The key drives the disabled
            // check, and both go to the card content along with the view model, name and onBack.
            items(ALL_TOOLSETS) { (key, label) ->
                val isDisabled = disabled.contains(key)
                Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(6.dp),
                    colors = CardDefaults.cardColors(containerColor = colors.surface)) {
                    ToolsViewCardContent(colors, label, isDisabled, viewModel, name, key, onBack)
                }
            }
        }
    }
}
