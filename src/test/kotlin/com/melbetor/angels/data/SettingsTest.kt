/*
 * Checks that Settings keeps servers and the theme across separate instances built on the same
 * application context. Every write goes through a fresh instance, so the checks can only pass
 * through stored data, not in-memory state. The test also checks that saving a second server with
 * an already-saved address replaces the first, and that removing the last server leaves the
 * settings unconfigured.
 */
package com.melbetor.angels.data

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melbetor.angels.ui.theme.ThemeColor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SettingsTest {

    private fun settings() = Settings(ApplicationProvider.getApplicationContext())

    @Test
    fun serversAndChoicesAreKeptAcrossInstances() {
        val first = ServerConfig("s1", "http://127.0.0.1:8080", "key-1", "home")
        settings().addServer(first)
        // s2 has the same address as s1 but a different id and key.
        settings().addServer(ServerConfig("s2", "http://127.0.0.1:8080", "key-2", "home"))
        settings().themeColor = ThemeColor.Slate

        val later = settings()
        // The same address saved again replaces the old entry.
        assertEquals(listOf("s2"), later.servers.map { it.id })
        // With only s2 left, apiKey and baseUrl are expected to come from it.
        assertEquals("key-2", later.apiKey)
        assertEquals("http://127.0.0.1:8080", later.baseUrl)
        assertEquals(ThemeColor.Slate, later.themeColor)

        later.removeServer("s2")
        // Removing the only server leaves the list empty, so a fresh instance must report that it
        // is not configured.
        assertTrue(!settings().isConfigured)
    }
}
