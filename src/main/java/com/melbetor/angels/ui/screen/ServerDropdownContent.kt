/*
 * Returns the body of an exposed dropdown box for choosing the server that agents use: a read-only
 * text field shows the current choice and a menu lists every server. Both pieces share two states
 * owned by the caller, selectedServerId for the chosen id and serverExpanded for whether the menu
 * is open. The arrow button toggles the menu, picking an item stores its id and closes the menu,
 * and a dismiss request also closes it.
 */
package com.melbetor.angels.ui.screen

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.melbetor.angels.data.ServerConfig
import com.melbetor.angels.ui.theme.gray500
import com.melbetor.angels.ui.theme.gray700
import com.melbetor.angels.ui.theme.white

/**
 * The label is the matching server's name, or its url when the name is blank. If no server matches
 * the id, for example when the list is empty, the field shows an empty string. onValueChange
 * ignores input because the field is read-only. menuAnchor ties the menu's position to this field.
 * The dismiss lambda is remembered, so the same instance is reused across recompositions.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal fun ServerDropdownContent(servers: List<ServerConfig>, selectedServerId: MutableState<String>, serverExpanded: MutableState<Boolean>): (@Composable ExposedDropdownMenuBoxScope.() -> Unit) = { val s = servers.firstOrNull { it.id == selectedServerId.value }?.let { it.name.ifBlank { it.url } } ?: ""
OutlinedTextField(
    value = s,
    onValueChange = {},
    readOnly = true,
    trailingIcon = { IconButton(onClick = { serverExpanded.value = !serverExpanded.value }) { Icon(Icons.Default.ArrowDropDown, contentDescription = "Select server for agents") } },
    singleLine = true,
    modifier = Modifier
        .fillMaxWidth()
        .menuAnchor(),
    colors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = white,
        unfocusedTextColor = white,
        cursorColor = white,
        focusedBorderColor = gray500,
        unfocusedBorderColor = gray700
    )
)
ExposedDropdownMenu(
    expanded = serverExpanded.value,
    onDismissRequest = remember { { serverExpanded.value = false } }
) { servers.forEach { server -> DropdownMenuItem(text = { Text(server.name.ifBlank { server.url }) }, onClick = { selectedServerId.value = server.id; serverExpanded.value = false }) } }}
