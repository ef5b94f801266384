/*
 * Holds one named media configuration covering image vision, speech-to-text and text-to-speech,
 * decoded and encoded with kotlinx.serialization. Every value, including the flags and timeouts,
 * is kept as a string, such as "true" or "30".
 */
package com.melbetor.angels.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Snake_case JSON keys map to these properties. Each property has a default, so a key missing from
 * the input decodes to that default instead of failing.
 */
@Serializable
data class MediaResponse(
    val name: String = "",
    @SerialName("vision_provider") val visionProvider: String = "",
    @SerialName("vision_model") val visionModel: String = "",
    @SerialName("vision_timeout") val visionTimeout: String = "30",
    @SerialName("vision_download_timeout") val visionDownloadTimeout: String = "30",
    @SerialName("stt_enabled") val sttEnabled: String = "true",
    @SerialName("stt_provider") val sttProvider: String = "local",
    @SerialName("stt_model") val sttModel: String = "",
    @SerialName("stt_language") val sttLanguage: String = "",
    @SerialName("tts_provider") val ttsProvider: String = "edge",
    @SerialName("tts_voice") val ttsVoice: String = "",
    @SerialName("tts_model") val ttsModel: String = "",
    @SerialName("auto_tts") val autoTts: String = "false"
)
