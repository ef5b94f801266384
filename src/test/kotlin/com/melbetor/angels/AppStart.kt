/*
 * A Robolectric test used as a launcher rather than a check. It starts the stub server, optionally
 * saves it as the paired server, opens MainActivity, then prints every text on screen and writes a
 * screenshot. It asserts nothing; its output is the printed text and the PNG. The try/finally
 * stops the python process even when launching or capturing throws.
 */
package com.melbetor.angels

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melbetor.angels.data.ServerConfig
import com.melbetor.angels.data.Settings
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: runs MainActivity under Robolectric against the stand-in, prints the
 * text on the screen and saves a PNG of it (target/screen.png). With -Dangels.paired=true a server
 * is saved first, as on a paired phone, so the app opens on the agent list.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class AppStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val server = StubServer.start()
        try {
            // Only the exact value "true" pairs. The server is saved before launch so MainActivity
            // finds it on start.
            if (System.getProperty("angels.paired") == "true") {
                Settings(ApplicationProvider.getApplicationContext()).addServer(ServerConfig("1", server.url, StubServer.KEY, "stand-in"))
            }
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                Thread.sleep(3000)
                // After a fixed three-second wait for loading, waitForIdle lets composition settle
                // before the screen is read.
                compose.waitForIdle()
                // The matcher accepts every node. Nodes without text contribute nothing, and a
                // node with several texts adds each one.
                val texts = compose.onAllNodes(SemanticsMatcher("any") { true }).fetchSemanticsNodes()
                    .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
                println("Stand-in server: ${server.url} (pairing code ${StubServer.CODE})")
                println("Screen text:\n" + texts.joinToString("\n") { "  $it" })
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    // The copy's completion is posted to a main-looper handler, so the looper is
                    // idled before the bitmap is compressed.
                    PixelCopy.request(activity.window, bitmap, {}, Handler(Looper.getMainLooper()))
                    shadowOf(Looper.getMainLooper()).idle()
                    // The path is relative to the working directory; mkdirs creates the folder
                    // when it is missing.
                    val file = File("target/screen.png").absoluteFile.also { it.parentFile.mkdirs() }
                    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("Screenshot: $file")
                }
            }
        } finally {
            server.stop()
        }
    }
}
