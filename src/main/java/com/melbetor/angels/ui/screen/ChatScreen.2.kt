package com.melbetor.angels.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.melbetor.angels.data.ChatMessage
import com.melbetor.angels.data.PendingFile

// This file holds one section of the chat screen's top-level helpers. Each function
// reads or writes a single piece of screen state, such as messages, loading flags,
// the reply target, wallpaper settings or pending uploads, through the state holder
// that was passed in.

internal fun getMessages(messages: State<List<ChatMessage>>): List<ChatMessage> = messages.value

/**
 * Reading value from inside a composition registers that read, so the calling composable is
 * recomposed whenever the flag changes, not just read once.
 */
internal fun getIsLoading(isLoading: State<Boolean>): Boolean = isLoading.value

internal fun getLiveSteps(liveSteps: State<List<String>>): List<String> = liveSteps.value

internal fun getChatReceipt(chatReceipt: State<String>): String = chatReceipt.value

internal fun getInputText(inputText: MutableState<String>): String = inputText.value

internal fun setInputText(inputText: MutableState<String>, value: String) {
    inputText.value = value
}

internal fun getReplyToMessage(replyToMessage: MutableState<ChatMessage?>): ChatMessage? = replyToMessage.value

/**
 * Passing null clears the reply target.
 */
internal fun setReplyToMessage(replyToMessage: MutableState<ChatMessage?>, value: ChatMessage?) {
    replyToMessage.value = value
}

private fun getWallpaper(wallpaper: State<String>): String = wallpaper.value

private fun getWallpaperAlpha(wallpaperAlpha: State<Float>): Float = wallpaperAlpha.value

private fun getWallpaperFit(wallpaperFit: State<String>): String = wallpaperFit.value

private fun getWallpaperBlur(wallpaperBlur: State<Float>): Float = wallpaperBlur.value

internal fun getPendingFiles(pendingFiles: MutableState<List<PendingFile>>): List<PendingFile> = pendingFiles.value

/**
 * Readers are notified only when value is assigned, so a changed selection must arrive as a new
 * list; altering the held list in place would go unseen.
 */
internal fun setPendingFiles(pendingFiles: MutableState<List<PendingFile>>, value: List<PendingFile>) {
    pendingFiles.value = value
}

internal fun getUploadingFiles(uploadingFiles: MutableState<Boolean>): Boolean = uploadingFiles.value

internal fun setUploadingFiles(uploadingFiles: MutableState<Boolean>, value: Boolean) {
    uploadingFiles.value = value
}
