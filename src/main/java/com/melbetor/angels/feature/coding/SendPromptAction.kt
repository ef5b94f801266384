/*
 * Wraps sendPrompt as a no-argument callback by holding the repository, the scope and every state
 * holder that call takes. These cover the draft and the sending and session-starting flags, the
 * project path and folder picker state, the provider list and selection, and the messages with
 * their counter and assistant message id. They also include the session id, the activity text and
 * the last sequence number. The callback stores holders rather than their values, so sendPrompt
 * reads and writes the state as it is at the time of each call.
 */
package com.melbetor.angels.feature.coding

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.melbetor.angels.data.AgentRepository
import com.melbetor.angels.data.CodingDirectory
import com.melbetor.angels.data.CodingProvider

import kotlinx.coroutines.CoroutineScope

internal class SendPromptAction(
    private val repository: AgentRepository,
    private val scope: CoroutineScope,
    private val draftDelegate: MutableState<String>,
    private val sendingDelegate: MutableState<Boolean>,
    private val sessionStartingDelegate: MutableState<Boolean>,
    private val projectPathDelegate: MutableState<String>,
    private val errorDelegate: MutableState<String?>,
    private val showFolderPickerDelegate: MutableState<Boolean>,
    private val homePathDelegate: MutableState<String?>,
    private val folderLoadingDelegate: MutableState<Boolean>,
    private val folderErrorDelegate: MutableState<String?>,
    private val folderPathDelegate: MutableState<String?>,
    private val folderParentDelegate: MutableState<String?>,
    private val foldersDelegate: MutableState<List<CodingDirectory>>,
    private val providersDelegate: MutableState<List<CodingProvider>>,
    private val selectedProviderIdDelegate: MutableState<String?>,
    private val messagesDelegate: MutableState<List<CodingMessage>>,
    private val messageCounterDelegate: MutableState<Long>,
    private val assistantMessageIdDelegate: MutableState<Long?>,
    private val sessionIdDelegate: MutableState<String?>,
    private val activityDelegate: MutableState<String?>,
    private val lastSeqDelegate: MutableIntState
) : () -> Unit {
    /**
     * Every field is passed to the sendPrompt parameter of the same name, so adding a parameter
     * there means adding both a constructor field and an argument here.
     */
    override fun invoke() {
        sendPrompt(
            repository = repository,
            scope = scope,
            draftDelegate = draftDelegate,
            sendingDelegate = sendingDelegate,
            sessionStartingDelegate = sessionStartingDelegate,
            projectPathDelegate = projectPathDelegate,
            errorDelegate = errorDelegate,
            showFolderPickerDelegate = showFolderPickerDelegate,
            homePathDelegate = homePathDelegate,
            folderLoadingDelegate = folderLoadingDelegate,
            folderErrorDelegate = folderErrorDelegate,
            folderPathDelegate = folderPathDelegate,
            folderParentDelegate = folderParentDelegate,
            foldersDelegate = foldersDelegate,
            providersDelegate = providersDelegate,
            selectedProviderIdDelegate = selectedProviderIdDelegate,
            messagesDelegate = messagesDelegate,
            messageCounterDelegate = messageCounterDelegate,
            assistantMessageIdDelegate = assistantMessageIdDelegate,
            sessionIdDelegate = sessionIdDelegate,
            activityDelegate = activityDelegate,
            lastSeqDelegate = lastSeqDelegate
        )
    }
}
