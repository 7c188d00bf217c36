/*
 * Publishes the locally hosted netplay session to a lobby server and repeats the announcement as a
 * heartbeat. configure chooses which NetplayConfig, if any, may be announced and resets all
 * throttling state. update is then fed each NetplayStatus, applies its gates, and launches at most
 * one coroutine at a time to run publishLobbySession on the IO dispatcher. publishLobbySession
 * merges lobby overrides, the config and native game info into a PublishRequest and posts it. The
 * last publish time, room id and error message are shared between update and the coroutine, and
 * they decide the next attempt and which events repeat.
 */
package com.pelreno.libretrodroid

import android.os.SystemClock
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.zip.CRC32

internal class NetplayLobbyAnnouncer(
    private val coroutineScope: CoroutineScope,
    private val eventEmitter: (NetplayEvent) -> Unit,
    private val logger: (String, Throwable) -> Unit,
) {
    /**
     * Null unless the last configure call passed a server config with discoveryMode 1 and a
     * non-blank lobby URL; update does nothing while it is null.
     */
    private var activeConfig: NetplayConfig? = null
    /**
     * The publish coroutine in flight; while it is active update launches no other, so publishes
     * never overlap.
     */
    private var publishJob: Job? = null
    /**
     * elapsedRealtime of the last finished attempt, whether it succeeded or failed, used to space
     * publishes by the heartbeat interval.
     */
    private var lastPublishAtMs: Long = 0L
    /**
     * Room id from the last successful publish; a success event is emitted only when the returned
     * id differs, so heartbeats that keep the same room stay silent.
     */
    private var lastPublishedRoomId: Int = 0
    /**
     * Message of the last reported failure, kept so an identical failure on later heartbeats is
     * not emitted again.
     */
    private var lastPublishedError: String? = null

    /**
     * Replaces the config and clears the publish time, room id and error, so a new config reports
     * its first room and its first error afresh.
     */
    fun configure(config: NetplayConfig?) {
        activeConfig =
            config?.takeIf {
                it.isServer &&
                    it.discoveryMode == 1 &&
                    it.lobby?.serverUrl?.isNotBlank() == true
            }
        lastPublishAtMs = 0L
        lastPublishedRoomId = 0
        lastPublishedError = null
        publishJob?.cancel()
        publishJob = null
    }

    fun clear() {
        configure(null)
    }

    /**
     * Called with each status and returns early unless every gate passes, so frequent calls are
     * cheap and the heartbeat interval alone sets the publish rate.
     */
    fun update(status: NetplayStatus) {
        val config = activeConfig ?: return
        val lobby = config.lobby ?: return

        // Only an enabled session that is hosting and is in phase 2, 4, 5 or 6 is announced.
        if (!status.enabled || !status.hosting || !isPublishablePhase(status.phase)) {
            return
        }
        // When a relay host and a valid port are configured but no relay session exists yet,
        // publishing waits; clearing the error lets the first failure after the session arrives be
        // reported even if it repeats an earlier message.
        if (isWaitingForRelaySession(config, status)) {
            lastPublishedError = null
            return
        }
        if (publishJob?.isActive == true) {
            return
        }

        // The configured interval is clamped to 5 to 55 seconds, so 3000 becomes 5000 and 60000
        // becomes 55000.
        val heartbeatInterval = lobby.heartbeatIntervalMs.coerceIn(5_000, 55_000)
        // After configure resets lastPublishAtMs to 0, the difference is the whole uptime, so the
        // next update normally publishes at once.
        if (SystemClock.elapsedRealtime() - lastPublishAtMs < heartbeatInterval) {
            return
        }

        publishJob =
            coroutineScope.launch {
                try {
                    val session =
                        withContext(Dispatchers.IO) {
                            publishLobbySession(config, lobby, status)
                        }
                    // The timestamp is written only after the blocking call returns, so the
                    // interval counts from the end of each attempt.
                    lastPublishAtMs = SystemClock.elapsedRealtime()
                    lastPublishedError = null
                    if (session.roomId != lastPublishedRoomId) {
                        lastPublishedRoomId = session.roomId
                        emitEvent(
                            type = 0,
                            message =
                                if (session.connectable) {
                                    "Lobby room #${session.roomId} published"
                                } else {
                                    "Lobby room #${session.roomId} published but not connectable yet"
                                },
                        )
                    }
                } catch (error: CancellationException) {
                    // configure cancelled it: its reset publish time and error stay as they are.
                    throw error
                } catch (error: Exception) {
                    // Failures also stamp the time, so a failing server is retried only once per
                    // heartbeat interval, not on every update.
                    lastPublishAtMs = SystemClock.elapsedRealtime()
                    val message = error.message?.takeIf { it.isNotBlank() } ?: "Lobby publish failed"
                    // Consecutive identical failures produce one type 1 event; each failure is
                    // still passed to logger below.
                    if (message != lastPublishedError) {
                        emitEvent(
                            type = 1,
                            message = message,
                        )
                        lastPublishedError = message
                    }
                    logger("Netplay lobby publish failed", error)
                }
            }
    }

    /**
     * A phase outside this set, such as 3, stops new publishes without clearing any stored state.
     */
    private fun isPublishablePhase(phase: Int): Boolean =
        phase == 2 ||
            phase == 4 ||
            phase == 5 ||
            phase == 6

    /**
     * Unlike usesRelay in publishLobbySession, this check ignores status.relayEnabled, so a
     * configured relay host with a blank session holds publishing back either way.
     */
    private fun isWaitingForRelaySession(
        config: NetplayConfig,
        status: NetplayStatus,
    ): Boolean =
        config.relayHost.isNotBlank() &&
            config.relayPort in 1..65535 &&
            status.relaySession.isNullOrBlank()

    /**
     * Blocks on the HTTP call; any exception it throws becomes a failure event and a log entry in
     * update.
     */
    private fun publishLobbySession(
        config: NetplayConfig,
        lobby: NetplayLobbyConfig,
        status: NetplayStatus,
    ): NetplayLobbyClient.PublishedSession {
        val gameInfo = LibretroDroid.getNetplayGameInfo()
        // A serializeSize of 0 or less is treated as no game loaded, and nothing is sent.
        if (gameInfo.serializeSize <= 0) {
            throw IOException("Lobby publish requires a loaded game")
        }

        // An explicit lobby count wins. Otherwise the count is one for a connected peer plus one
        // per set bit in localPortMask, so a connected session with mask 0b0101 gives 3. The
        // result is clamped to 1..32, which turns zero into 1.
        val playerCount =
            when {
                lobby.playerCount > 0 -> lobby.playerCount
                else -> ((if (status.connected) 1 else 0) + config.localPortMask.countOneBits())
            }.coerceIn(1, 32)

        // A negative count becomes null and is left out of the form, and 40 is clamped to 32.
        val spectatorCount = lobby.spectatorCount.takeIf { it >= 0 }?.coerceIn(0, 32)
        // The relay fields are filled only when the status has the relay enabled and the config
        // has a host and a port in 1..65535.
        val usesRelay =
            status.relayEnabled &&
                config.relayHost.isNotBlank() &&
                config.relayPort in 1..65535
        val relaySession = status.relaySession?.trim().orEmpty()
        // A relay-backed publish with a blank trimmed session fails here instead of sending an
        // empty mitm_session.
        if (usesRelay && relaySession.isBlank()) {
            throw IOException("Relay session is not ready yet")
        }
        // Text fields lose their line breaks and are cut to the lengths shown. Blank lobby values
        // fall back to native game info or fixed defaults. hasPassword is true if either the
        // config password is set or the lobby flag is set.
        val request =
            NetplayLobbyClient.PublishRequest(
                username = resolveRoomName(lobby, config).sanitizeField(32),
                coreName = lobby.coreName.ifBlank { gameInfo.coreName }.sanitizeField(255),
                coreVersion = lobby.coreVersion.ifBlank { gameInfo.coreVersion }.sanitizeField(255),
                gameName = resolveGameName(lobby, gameInfo).sanitizeField(255),
                gameCrc = resolveGameCrc(lobby, gameInfo),
                port = status.port.coerceIn(1, 65535),
                hasPassword = config.password.isNotBlank() || lobby.hasPassword,
                hasSpectatePassword = lobby.hasSpectatePassword,
                retroArchVersion = lobby.frontendVersion.ifBlank { "1.0" }.sanitizeField(32),
                frontend = lobby.frontend.ifBlank { "libretrodroid" }.sanitizeField(255),
                subsystemName = lobby.subsystemName.sanitizeField(255),
                forceMitm = usesRelay,
                mitmServer = if (usesRelay) "custom" else "",
                mitmSession = if (usesRelay) relaySession else "",
                mitmCustomAddr = if (usesRelay) config.relayHost.sanitizeField(255) else "",
                mitmCustomPort = if (usesRelay) config.relayPort.coerceIn(1, 65535) else null,
                playerCount = playerCount,
                spectatorCount = spectatorCount,
            )
        return NetplayLobbyClient.publishSession(lobby.serverUrl, request)
    }

    /**
     * Falls back from the lobby room name to the nickname and then to "Anonymous"; the caller cuts
     * the result to 32 characters.
     */
    private fun resolveRoomName(
        lobby: NetplayLobbyConfig,
        config: NetplayConfig,
    ): String =
        lobby.roomName.ifBlank {
            config.nickname.ifBlank { "Anonymous" }
        }

    /**
     * A lobby game name is used as given. Otherwise the trimmed content name is reduced to its
     * last path segment, so "/roms/a/game.sfc" gives "game.sfc", while a blank name or "memory" in
     * any letter case gives "Loaded content".
     */
    private fun resolveGameName(
        lobby: NetplayLobbyConfig,
        gameInfo: NetplayGameInfo,
    ): String {
        if (lobby.gameName.isNotBlank()) {
            return lobby.gameName
        }

        val contentName = gameInfo.contentName.trim()
        return if (contentName.isBlank() || contentName.equals("memory", ignoreCase = true)) {
            "Loaded content"
        } else {
            // File.name is empty for an input such as "/", and in that case the whole content name
            // is kept.
            File(contentName).name.ifBlank { contentName }
        }
    }

    /**
     * Uses the first usable source: an 8-digit hex lobby CRC, then the lobby game id (taken
     * directly if it is 8 hex digits, otherwise hashed), then the native content hash if non-zero,
     * and finally a CRC32 of the resolved game name. The result is always 8 upper-case hex digits.
     */
    private fun resolveGameCrc(
        lobby: NetplayLobbyConfig,
        gameInfo: NetplayGameInfo,
    ): String {
        // Upper-casing first lets "1a2b3c4d" match and be sent as "1A2B3C4D".
        val configuredCrc = lobby.gameCrc.trim().uppercase(Locale.US)
        if (configuredCrc.matches(Regex("[0-9A-F]{8}"))) {
            return configuredCrc
        }

        val configuredId = lobby.gameId.trim()
        if (configuredId.isNotBlank()) {
            val normalizedId = configuredId.uppercase(Locale.US)
            if (normalizedId.matches(Regex("[0-9A-F]{8}"))) {
                return normalizedId
            }
            return formatLobbyTextCrc(configuredId)
        }

        // formatLobbyCrc keeps only the low 32 bits of contentHash.
        if (gameInfo.contentHash != 0L) {
            return formatLobbyCrc(gameInfo.contentHash)
        }

        return formatLobbyTextCrc(resolveGameName(lobby, gameInfo))
    }

    /**
     * Line breaks become spaces before trimming, so "a\nb " becomes "a b"; longer results are cut
     * to maxLength characters.
     */
    private fun String.sanitizeField(maxLength: Int): String {
        val sanitized = replace('\n', ' ').replace('\r', ' ').trim()
        return if (sanitized.length <= maxLength) {
            sanitized
        } else {
            sanitized.substring(0, maxLength)
        }
    }

    /**
     * Hashes the UTF-8 bytes with CRC32, which gives the same 8-digit value for the same text
     * every time.
     */
    private fun formatLobbyTextCrc(value: String): String {
        val crc = CRC32()
        crc.update(value.toByteArray(Charsets.UTF_8))
        return formatLobbyCrc(crc.value)
    }

    /**
     * Wraps each message in a NetplayEvent with frame 0; update uses type 0 for a newly published
     * room and type 1 for a publish failure.
     */
    private fun emitEvent(
        type: Int,
        message: String,
    ) {
        eventEmitter(
            NetplayEvent().also {
                it.type = type
                it.message = message
                it.frame = 0
            },
        )
    }
}
