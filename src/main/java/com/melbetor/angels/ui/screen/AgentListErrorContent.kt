/*
 * Renders an error card for the agent list. The title and message come from the connection issue
 * when one is given; otherwise they come from a fixed title and the UI state's error text. A row
 * of actions on the right offers a Tailscale shortcut only for Tailscale issues, then always
 * offers Servers and Retry.
 */
package com.melbetor.angels.ui.screen

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melbetor.angels.data.ConnectionIssue
import com.melbetor.angels.ui.theme.red
import com.melbetor.angels.viewmodel.UiState

@Composable
internal fun AgentListErrorContent(
    issue: ConnectionIssue?,
    uiState: UiState,
    onManageServers: () -> Unit,
    onRefresh: () -> Unit,
    context: Context
) {
    Column(Modifier.padding(14.dp)) {
        Text("⚠️ ${issue?.title ?: "Connection problem"}", color = red, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        // If there is no issue, the message falls back to uiState.error, or to an empty string
        // when that is null.
        Spacer(Modifier.height(4.dp)); Text(issue?.message ?: uiState.error.orEmpty(), color = red, fontSize = 13.sp)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            // The comparison with true is needed because issue is nullable, so a null issue hides
            // this button.
            if (issue?.isTailscale == true) {
                // getLaunchIntentForPackage returns null when the app is not installed, so tapping
                // then does nothing.
                TextButton({
                    // Bring up the Tailscale app so the user can reconnect
                    context.packageManager.getLaunchIntentForPackage("com.tailscale.ipn")?.let { context.startActivity(it) }
                }) { Text("Open Tailscale") }
            }
            // Retry is disabled while uiState.loading is true, and Servers stays enabled in every
            // state.
            TextButton(onManageServers) { Text("Servers") }; TextButton(onRefresh, enabled = !uiState.loading) { Text("Retry") }
        }
    }
}
