/*
 * start finds the repository root, launches the script and reads the first stdout line for the
 * port; stop kills the process and waits for it to end.
 */
package com.melbetor.angels

import java.io.File

/**
 * Runs the stand-in server (python3 stubs/server.py) on a free 127.0.0.1 port with fresh
 * in-memory state. Start one per test class and stop it afterwards.
 */
class StubServer private constructor(private val process: Process, val url: String) {

    fun stop() {
        process.destroy()
        // Waiting for exit keeps one test's server from outliving that test.
        process.waitFor()
    }

    companion object {
        const val CODE = "ABC123"
        const val KEY = "test-key"

        fun start(): StubServer {
            // Walks up from the working directory to the first folder holding stubs/server.py;
            // first throws if none does.
            val root = generateSequence(File(System.getProperty("user.dir")).absoluteFile) { it.parentFile }
                .first { File(it, "stubs/server.py").isFile }
            // Port 0 lets the script pick the port. Stderr is discarded, so a failed start shows
            // only as the null line below.
            val process = ProcessBuilder("python3", "stubs/server.py", "0", "--code", CODE, "--key", KEY, "--quiet")
                .directory(root)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            // The first line is "PORT <n>", printed once the socket listens.
            val port = process.inputStream.bufferedReader().readLine()?.removePrefix("PORT ")
                ?: error("stubs/server.py did not start")
            // removePrefix leaves a line without the prefix unchanged; "PORT 43121" gives port
            // 43121.
            return StubServer(process, "http://127.0.0.1:$port")
        }
    }
}
