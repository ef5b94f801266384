/*
 * Keeps the app's server list and appearance choices in SharedPreferences, with every property
 * going straight to prefs and no copy held in memory. The server list is one JSON string, decoded
 * fresh on each read, so addServer and removeServer each decode, change and re-encode the whole
 * list. serverUrl and apiKey fall back to the first server when their own keys are blank. Writes
 * use apply, so the new value is readable at once while the disk write happens later.
 */
package com.melbetor.angels.data

import android.content.Context
import com.melbetor.angels.ui.theme.ThemeColor
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * App settings in one SharedPreferences file. Every member reads and writes through, since many
 * instances live at once. The first server of the list is the primary one.
 */
class Settings(context: Context) {

    private val prefs = context.getSharedPreferences("melbetor_settings", Context.MODE_PRIVATE)
    /**
     * One serializer for the whole list, shared by the servers getter and setter.
     */
    private val serverList = ListSerializer(ServerConfig.serializer())

    /**
     * A missing key decodes the literal "[]", which gives an empty list.
     */
    var servers: List<ServerConfig>
        get() = Json.decodeFromString(serverList, prefs.getString("servers", null) ?: "[]")
        set(value) = prefs.edit().putString("servers", Json.encodeToString(serverList, value)).apply()

    val isConfigured: Boolean get() = servers.isNotEmpty()

    /** Adding a server with a url already saved replaces that entry. */
    fun addServer(server: ServerConfig) {
        // The new entry always goes last. Example: with [A url x, B url y], adding C with url x
        // gives [B, C], so replacing the primary server's entry makes B the primary.
        servers = servers.filter { it.url != server.url } + server
    }

    fun removeServer(id: String) {
        // Removing the first entry makes the next one primary. An unknown id leaves the list the
        // same, but it is still written back.
        servers = servers.filter { it.id != id }
    }

    /** The primary server's address and key, unless set on their own. */
    var serverUrl: String
        get() = prefs.getString("server_url", null).orEmpty().ifBlank { servers.firstOrNull()?.url.orEmpty() }
        set(value) = prefs.edit().putString("server_url", value).apply()

    var apiKey: String
        get() = prefs.getString("api_key", null).orEmpty().ifBlank { servers.firstOrNull()?.apiKey.orEmpty() }
        set(value) = prefs.edit().putString("api_key", value).apply()

    /** The same values as serverUrl and apiKey, under the names saved messages use. */
    val baseUrl: String get() = serverUrl
    val apiSecret: String get() = apiKey

    var darkTheme: Boolean
        get() = prefs.getBoolean("dark_theme", false)
        set(value) = prefs.edit().putBoolean("dark_theme", value).apply()

    /**
     * fromKey receives null when no colour has been saved, and ThemeColor decides the fallback.
     */
    var themeColor: ThemeColor
        get() = ThemeColor.fromKey(prefs.getString("theme_color", null))
        set(value) = prefs.edit().putString("theme_color", value.key).apply()

    /** Blank means the theme's own accent. */
    var accentColor: String
        get() = prefs.getString("accent_color", null).orEmpty()
        set(value) = prefs.edit().putString("accent_color", value).apply()

    var edgeGlowEnabled: Boolean
        get() = prefs.getBoolean("edge_glow", true)
        set(value) = prefs.edit().putBoolean("edge_glow", value).apply()

    /** Percent. */
    var uiScale: Int
        get() = prefs.getInt("ui_scale", 100)
        set(value) = prefs.edit().putInt("ui_scale", value).apply()

    var chatWallpaper: String
        get() = prefs.getString("chat_wallpaper", null).orEmpty()
        set(value) = prefs.edit().putString("chat_wallpaper", value).apply()

    var chatWallpaperAlpha: Float
        get() = prefs.getFloat("chat_wallpaper_alpha", 1f)
        set(value) = prefs.edit().putFloat("chat_wallpaper_alpha", value).apply()

    var chatWallpaperBlur: Float
        get() = prefs.getFloat("chat_wallpaper_blur", 0f)
        set(value) = prefs.edit().putFloat("chat_wallpaper_blur", value).apply()

    var wallpaperFit: String
        get() = prefs.getString("wallpaper_fit", null) ?: "crop"
        set(value) = prefs.edit().putString("wallpaper_fit", value).apply()

    var profilePhotoPath: String
        get() = prefs.getString("profile_photo", null).orEmpty()
        set(value) = prefs.edit().putString("profile_photo", value).apply()

    /**
     * Returns null when no photo was ever saved for this agent, unlike profilePhotoPath, which
     * turns absence into an empty string.
     */
    fun getProfilePhotoPath(agentName: String): String? = prefs.getString("profile_photo_$agentName", null)

    /** A null path removes the agent's photo. */
    fun setProfilePhotoPath(agentName: String, path: String?) {
        prefs.edit().putString("profile_photo_$agentName", path).apply()
    }

    fun deleteProfilePhoto(agentName: String) = setProfilePhotoPath(agentName, null)
}
