/*
 * Agent summary holder without @Serializable; every field defaults to empty, zero or false.
 */
package com.melbetor.angels.data

data class AgentMeta(
    val model: String = "",
    val crons: Int = 0,
    val skills: Boolean = false,
    val skillsCount: Int = 0,
    val vision: Boolean = false,
    val stt: Boolean = false,
    val tts: Boolean = false,
)
