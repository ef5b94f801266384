/*
 * Renders a one-line summary of the listing: how many folders and files it holds, and the total
 * file size as formatted by formatBytes.
 */
package com.melbetor.angels.feature.workspace

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.padding
import com.melbetor.angels.data.WorkspaceItem

internal class WorkspaceStats(
    private val muted: Color,
    private val items: MutableState<List<WorkspaceItem>>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val folders = items.value.count { it.kind == "folder" }
        // Any kind other than "folder" counts as a file, but the size sum only adds kind "file".
        // For example, the kinds folder, file and link give 1 folder and 2 files.
        val files = items.value.size - folders
        val totalSize = items.value.filter { it.kind == "file" }.sumOf { it.size }
        Text(
            "$folders folders · $files files · ${formatBytes(totalSize)}",
            modifier = Modifier.padding(12.dp),
            color = muted,
            fontSize = 11.sp
        )
    }
}
