package com.melbetor.angels.viewmodel

/**
 * Drops lines starting with '#', collapses whitespace, and caps output at 160 characters (157 kept
 * plus "...").
 */
private fun String.cleanChatPreview(): String = lineSequence()
    .filterNot { it.trimStart().startsWith("#") }
    .joinToString(" ")
    .replace(Regex("\\s+"), " ")
    .trim()
    .let { preview -> if (preview.length > 160) preview.take(157) + "..." else preview }
