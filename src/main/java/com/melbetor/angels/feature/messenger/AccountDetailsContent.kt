/*
 * Renders the detail body for one messenger account inside a lazy list item. It shows an error
 * banner if needed, an action row for non-local accounts, and a linking section chosen by
 * provider. The caller supplies the running state and the shared confirmDelete flag. Delete here
 * only raises that flag; ConfirmDeleteAction and DismissConfirmAction later clear it, and only
 * ConfirmDeleteAction goes on to call deleteAccount.
 */
package com.melbetor.angels.feature.messenger

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melbetor.angels.data.MessengerAccount
import com.melbetor.angels.ui.theme.red
import com.melbetor.angels.ui.theme.textSecondary
import com.melbetor.angels.viewmodel.MessengerViewModel

@Composable
internal fun LazyItemScope.AccountDetailsItem(
    account: MessengerAccount,
    isDarkTheme: Boolean,
    viewModel: MessengerViewModel,
    running: Boolean,
    confirmDelete: MutableState<Boolean>,
) {
    // Error banner
    if (account.error.isNotBlank()) {
        // Shown only when the error has non-whitespace text, so a blank or spaces-only error
        // leaves no empty red box.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(red.copy(alpha = 0.12f), RoundedCornerShape(10.dp))
                .padding(10.dp),
        ) { Text(account.error, color = red, fontSize = 12.sp) }
        Spacer(Modifier.height(12.dp))
    }

    // Actions
    if (account.provider != "local") {
        // The whole action section is skipped for provider "local". The check is an exact,
        // case-sensitive string match.
        Text(
            "ACTIONS",
            color = textSecondary(isDarkTheme),
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // running picks exactly one of Disconnect or Connect, so both are never shown
            // together. Each gets a handler built from the same viewModel and account.
            if (running) AccountActionButton(
                Icons.Filled.Stop,
                "Disconnect",
                isDarkTheme,
                onClick = MessengerAccountStop(viewModel, account),
            )
            else AccountActionButton(
                Icons.Filled.PlayArrow,
                "Connect",
                isDarkTheme,
                onClick = MessengerAccountStart(viewModel, account),
            )
            // Reconnect and Delete appear for every non-local account, whether it is running or
            // not.
            AccountActionButton(
                Icons.Filled.Refresh,
                "Reconnect",
                isDarkTheme,
                onClick = MessengerAccountRestart(viewModel, account),
            )
            // This does not delete anything; it only sets confirmDelete to true so a confirmation
            // step can follow. remember keeps one lambda across recompositions, capturing the
            // confirmDelete passed on first composition.
            AccountActionButton(
                Icons.Filled.Delete,
                "Delete",
                isDarkTheme,
                destructive = true,
                onClick = remember { { confirmDelete.value = true } },
            )
        }
        Spacer(Modifier.height(18.dp))
    }

    // Linking panels
    Text(
        "LINKING",
        color = textSecondary(isDarkTheme),
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold
    )
    Spacer(Modifier.height(8.dp))
    // Only "whatsapp" and "telegram" get their own panels. Any other value, including "local",
    // falls through to the plain explanatory text.
    when (account.provider) {
        "whatsapp" -> WhatsAppLinkPanel(account, viewModel, isDarkTheme)
        "telegram" -> TelegramLinkPanel(account, viewModel, isDarkTheme)
        else -> Text(
            "Local account — no external linking. Use it for notes and manual chats.",
            color = textSecondary(isDarkTheme),
            fontSize = 13.sp
        )
    }
}
