/*
 * Holds the fixed option lists for the settings screens: toolset id and label pairs, plus
 * provider, language and voice names. It also has a function that turns a persona id into an icon
 * string by keyword matching. The lists are read-only values shared by whatever reads them.
 * personaIcon depends on the order of its branches, because the first branch that matches wins.
 */
package com.melbetor.angels.ui.screen.subscreens

// ── Shared constants and helpers for settings screens ──

val ALL_TOOLSETS: List<Pair<String, String>> = listOf(
    "web" to "Web Search",
    "terminal" to "Terminal",
    "file" to "File R/W",
    "vision" to "Vision",
    "image_gen" to "Image Gen",
    "browser" to "Browser",
    "delegation" to "Agent Delegation",
    "memory" to "Memory",
    "skills" to "Skills",
    "cronjob" to "Cron Jobs",
    "session_search" to "Session Search"
)

/**
 * Lowercases the id once, so matching ignores case, then tests the branches top to bottom. A
 * branch matches when any of its keywords appears anywhere in the id as a substring, not only as a
 * whole word. For example, "Tech-Support" becomes "tech-support" and takes the tech branch,
 * because that branch comes before the support branch. An empty id, or one with no keyword, falls
 * through to the else branch.
 */
fun personaIcon(id: String): String {
    val lower = id.lowercase()
    return when {
        lower.contains("business") || lower.contains("negocio") || lower.contains("comercial") ->
            "\uD83D\uDCBC"
        lower.contains("education") || lower.contains("educa") || lower.contains("professor") || lower.contains("tutor") ->
            "\uD83D\uDCDA"
        lower.contains("finance") || lower.contains("financ") || lower.contains("bank") || lower.contains("invest") ->
            "\uD83D\uDCB0"
        lower.contains("fun") || lower.contains("meme") || lower.contains("humor") || lower.contains("comedy") || lower.contains("roast") ->
            "\uD83C\uDFAE"
        lower.contains("custom") || lower.contains("personalizado") ->
            "\uD83D\uDEE0"
        lower.contains("rh") || lower.contains("hr") || lower.contains("recursos") || lower.contains("people") ->
            "\uD83D\uDC65"
        lower.contains("tech") || lower.contains("tecnologia") || lower.contains("dev") || lower.contains("code") ->
            "\uD83D\uDCBB"
        lower.contains("health") || lower.contains("saude") || lower.contains("doctor") || lower.contains("medic") || lower.contains("terapia") || lower.contains("therapist") ->
            "\uD83C\uDFE5"
        lower.contains("assistent") || lower.contains("helper") || lower.contains("support") || lower.contains("suport") ->
            "\uD83E\uDD16"
        lower.contains("chat") || lower.contains("conversa") || lower.contains("social") ->
            "\uD83D\uDCAC"
        lower.contains("marketing") || lower.contains("social") || lower.contains("media") ->
            "\uD83D\uDCF1"
        lower.contains("legal") || lower.contains("law") || lower.contains("advocaci") || lower.contains("juridic") ->
            "\u2696\uFE0F"
        else -> "\uD83E\uDD16"
    }
}

/**
 * Provider and voice names are plain strings. Settings code that shows or saves them has to use
 * these spellings exactly, since nothing here checks or maps them.
 */
val MODEL_PROVIDERS: List<String> = listOf("opencode-go", "openai", "anthropic", "google", "deepseek", "groq", "ollama", "together", "fireworks", "mistral", "xai", "perplexity")

val STT_PROVIDERS: List<String> = listOf("local", "whisper", "google", "azure", "deepgram", "openai")

val TTS_PROVIDERS: List<String> = listOf("edge", "elevenlabs", "google", "azure", "openai", "whisper")

val VISION_PROVIDERS: List<String> = listOf("auto", "main", "opencode-go", "openrouter", "openai", "gemini", "nous")

val MEDIA_LANGUAGES: List<String> = listOf("", "pt", "en", "es", "fr")

val TTS_VOICES: List<String> = listOf("alloy", "echo", "fable", "onyx", "nova", "shimmer", "en-US-JennyNeural", "en-US-GuyNeural", "pt-BR-FranciscaNeural", "pt-BR-AntonioNeural", "es-ES-ElviraNeural", "fr-FR-DeniseNeural")
