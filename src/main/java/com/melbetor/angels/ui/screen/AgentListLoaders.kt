/*
 * Builds the home screen's inbox, cron and agent-row data by querying each configured server
 * through a new AgentRepository. Each call's result is unwrapped with getOrNull, so a failed
 * request adds nothing and never stops the loop. Servers and agents are visited one after another
 * in the caller's coroutine. loadAgentRows writes into maps the caller owns instead of returning a
 * value, so rows can redraw as each agent completes.
 */
package com.melbetor.angels.ui.screen

import com.melbetor.angels.data.AgentMeta
import com.melbetor.angels.data.AgentRepository
import com.melbetor.angels.data.ServerConfig
import com.melbetor.angels.feature.messenger.parseIso
import java.time.format.DateTimeFormatter

/** Key of an inbox entry, unique across servers: "server|agent|cronId|file". */
internal fun inboxKey(e: InboxEntry): String = "${e.serverName}|${e.agentName}|${e.cronId}|${e.file}"

/** The full text of one cron output, or "" when it cannot be had. */
internal suspend fun fetchInboxOutput(baseUrl: String, agentName: String, cronId: String, file: String, apiKey: String): String =
    AgentRepository(baseUrl, apiKey).getCronOutput(agentName, cronId, file).getOrNull()?.content.orEmpty()

/** The cron outputs of every server, newest first; a server that fails adds nothing. */
internal suspend fun loadInboxEntries(servers: List<ServerConfig>): List<InboxEntry> = servers.flatMap { server ->
    AgentRepository(server.url, server.apiKey).getInbox().getOrNull()?.items.orEmpty().map {
        // Deleted items are kept here and the inbox view hides them. The sort runs after all
        // servers are merged, so entries from different servers interleave by ts.
        InboxEntry(it.agent, server.name, it.cronId, it.cronName, it.file, it.timestamp, it.iso, it.ts, it.preview, it.deleted)
    }
}.sortedByDescending { it.ts }

/**
 * Every agent's crons, each asked of the server the agent is listed on (a blank server name is the
 * first server); an agent whose crons cannot be had adds nothing.
 */
internal suspend fun loadCronEntries(servers: List<ServerConfig>, agentNames: List<String>, agentServerMap: Map<String, String>): List<CronEntry> =
    agentNames.flatMap { name ->
        val serverName = agentServerMap[name].orEmpty()
        // The mapped name is looked up literally. An unknown or blank name falls back to the first
        // server, and with no servers at all the agent adds nothing.
        val server = servers.firstOrNull { it.name == serverName } ?: servers.firstOrNull() ?: return@flatMap emptyList()
        // The entry stores the mapped server name, which may be blank, even when the fallback
        // server answered. The crons view builds its row keys from that name.
        AgentRepository(server.url, server.apiKey).getCrons(name).getOrNull()?.crons.orEmpty().map { CronEntry(name, serverName, it) }
    }

/**
 * Fills each agent's row: the last message and time of its latest chat session, and the model,
 * cron count and media flags, each asked of the server the agent is listed on; a call that fails adds nothing.
 */
internal suspend fun loadAgentRows(
    servers: List<ServerConfig>, agentNames: List<String>, agentServerMap: Map<String, String>,
    lastPreviews: MutableMap<String, String>, lastTimes: MutableMap<String, String>, meta: MutableMap<String, AgentMeta>,
) = agentNames.forEach { name ->
    val server = servers.firstOrNull { it.name == agentServerMap[name].orEmpty() } ?: servers.firstOrNull() ?: return@forEach
    // One repository serves the four requests below, which run in sequence.
    val repo = AgentRepository(server.url, server.apiKey)
    // The newest session is the one with the largest updatedAt. With no sessions or a failed call,
    // the preview and time from an earlier run stay in the maps.
    repo.getChatSessions(name).getOrNull()?.sessions?.maxByOrNull { it.updatedAt }?.let { session ->
        lastPreviews[name] = session.lastMessage?.takeIf { it.isNotBlank() } ?: session.preview
        // Keeps only the time of day, so an update at 14:05:33 shows as "14:05". An unparsable
        // timestamp gives "".
        lastTimes[name] = parseIso(session.updatedAt)?.format(DateTimeFormatter.ofPattern("HH:mm")).orEmpty()
    }
    // Model, crons and media fail independently; each null below only drops its own fields.
    val model = repo.getModel(name).getOrNull()
    val crons = repo.getCrons(name).getOrNull()
    val media = repo.getMedia(name).getOrNull()
    // Only when all three fail is meta left untouched, keeping any earlier entry.
    if (model == null && crons == null && media == null) return@forEach
    // Missing parts default to an empty model, 0 crons and false flags. stt and tts are true only
    // for the exact string "true", and vision is true for any non-blank provider.
    meta[name] = AgentMeta(
        model = model?.model.orEmpty(), crons = crons?.crons?.size ?: 0, vision = media?.visionProvider?.isNotBlank() == true,
        stt = media?.sttEnabled == "true", tts = media?.autoTts == "true",
    )
}
