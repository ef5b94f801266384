/*
 * Checks how AgentRepository failures are sorted into kinds by ConnectionDiagnostics, and checks
 * that a streamed chat delivers its events. Every case runs against a real local HTTP endpoint.
 * Each test builds a fresh repository for a URL and key and calls it inside runBlocking. For
 * failures, the exception and the URL go to ConnectionDiagnostics.from, and the test reads the
 * resulting kind. The StubServer serves the working cases, while the refused and non-JSON cases
 * use a freed port and a throwaway HttpServer.
 */
package com.melbetor.angels.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melbetor.angels.StubServer
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AgentRepositoryTest {

    private val server = StubServer.start()

    @After
    fun stop() = server.stop()

    /**
     * The !! turns a call that unexpectedly succeeds into a NullPointerException, so the test
     * fails instead of reporting a kind.
     */
    private fun issueOf(url: String, apiKey: String) = runBlocking {
        ConnectionDiagnostics.from(AgentRepository(url, apiKey).getAgents().exceptionOrNull()!!, url).kind
    }

    @Test
    fun wrongKeyIsUnauthorized() {
        assertEquals(ConnectionIssueKind.UNAUTHORIZED, issueOf(server.url, "wrong-key"))
    }

    @Test
    fun closedPortIsRefused() {
        // Port 0 lets the system pick a free port, and use closes the socket straight away, so
        // nothing listens there when the repository connects.
        val port = ServerSocket(0).use { it.localPort }
        assertEquals(ConnectionIssueKind.REFUSED, issueOf("http://127.0.0.1:$port", StubServer.KEY))
    }

    @Test
    fun pageThatIsNotJsonIsAnInvalidResponse() {
        // Port 0 picks a free port, and a backlog of 0 means the system default.
        val page = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        page.createContext("/") { exchange ->
            val body = "<html>router login</html>".toByteArray()
            // The status is 200 and the body is not JSON, so the INVALID_RESPONSE kind must come
            // from reading the body rather than from the status code.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        page.start()
        try {
            val kind = issueOf("http://127.0.0.1:${page.address.port}", StubServer.KEY)
            assertEquals(ConnectionIssueKind.INVALID_RESPONSE, kind)
        } finally {
            // Runs in finally so the server stops even when the assertion fails, and 0 means it
            // does not wait for open exchanges.
            page.stop(0)
        }
    }

    @Test
    fun streamedChatDeliversEventsUntilDone() = runBlocking {
        val events = mutableListOf<AgentRepository.ConverseStreamEvent>()
        // The callback collects each event as it arrives, so the list keeps the order in which the
        // events were delivered.
        val result = AgentRepository(server.url, StubServer.KEY).converseStream("atlas", "hello there", null) { events += it }

        assertTrue(result.isSuccess)
        assertEquals("seen", events.first { it.event == "receipt" }.data["status"])
        val reply = events.first { it.event == "reply" }.data
        // The reply is expected to echo the text that was sent.
        assertTrue(reply["response"].orEmpty().contains("hello there"))
        assertTrue(reply["session_id"].orEmpty().isNotBlank())
        // done must be the final event, so nothing may be delivered after it.
        assertEquals("done", events.last().event)
    }
}
