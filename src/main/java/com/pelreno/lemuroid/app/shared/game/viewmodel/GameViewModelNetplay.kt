/*
 * Mirrors the game view's netplay status and events into observable state flows, and starts or
 * stops netplay on that view. onCreate starts two collectors that run while the owner is at least
 * STARTED. Status emissions replace the NetplayState and clear the room id once netplay is
 * disabled. Events raise toasts, bump a notification counter or publish a room id. applyConfig
 * stores the resolved config and, for remote-lobby clients, looks up the host before starting,
 * while both stop methods set a shared flag so the stop event they cause raises no toast.
 */
package com.pelreno.lemuroid.app.shared.game.viewmodel

import app.R
import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import app.emulator.GameSideEffects
import com.pelreno.libretrodroid.NetplayEvent
import com.pelreno.libretrodroid.NetplayLobbyClient
import coroutines.launchOnState
import netplay.NetplayConfig
import netplay.NetplayMode
import netplay.NetplayState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GameViewModelNetplay(
    private val appContext: Context,
    private val retroGameView: GameViewModelRetroGameView,
    private val sideEffects: GameSideEffects,
    private val scope: CoroutineScope,
) : DefaultLifecycleObserver {
    /**
     * Replaced whole on every status emission from the view, so it only ever holds the latest
     * report.
     */
    private val statusState = MutableStateFlow(NetplayState())

    /** The netplay config in use, as its state */
    private val configState = MutableStateFlow(NetplayConfig())

    /**
     * Incremented for events of type 3 and 5; nothing in this class resets it.
     */
    private val notificationCount = MutableStateFlow(0)

    /**
     * Written by the stop methods on the caller's thread and read by the event collector, hence
     * volatile.
     */
    @Volatile
    private var ignoreNextStopEvent = false

    /**
     * 0 means no known room; set by applyConfig and lobby announcements, cleared on stop and
     * whenever status reports netplay disabled.
     */
    private val roomIdState = MutableStateFlow(0)

    val notificationCountFlow: Flow<Int> get() = notificationCount

    val roomId: Int get() = roomIdState.value

    val status: NetplayState get() = statusState.value

    /** The netplay config in use */
    val config: NetplayConfig get() = configState.value

    val configFlow: Flow<NetplayConfig> get() = configState

    val roomIdFlow: Flow<Int> get() = roomIdState

    /** Available slots while active (player count - 1), min 0, max 3; otherwise 0 */
    val availableSlots: Int
        get() =
            if (statusState.value.isActive) {
                (configState.value.resolved.playerCount - 1).coerceIn(0, 3)
            } else {
                0
            }

    val statusFlow: Flow<NetplayState> get() = statusState

    companion object {
        /**
         * Captures the digits after '#', so "Lobby room #42 published" yields 42.
         */
        private val LOBBY_PUBLISHED_REGEX = Regex("Lobby room #(\\d+) published")
    }

    /**
     * Returns null when the message does not match or the digits overflow Int.
     */
    private fun parseRoomId(message: String): Int? {
        return LOBBY_PUBLISHED_REGEX
            .find(message)
            ?.groupValues
            ?.getOrNull(1)
            ?.toIntOrNull()
    }

    /**
     * Non-lobby configs pass through only with a non-blank ip. Lobby configs are polled up to 20
     * times, 500 ms apart, with lookup exceptions treated as no session. A hostMethod of 3 with
     * complete relay data yields a relay config, where an out-of-range port falls back to
     * DEFAULT_PORT. Any other hostMethod with a valid ip and port yields a direct config with the
     * relay fields cleared. If no attempt succeeds, the result is null.
     */
    private suspend fun resolveNetplayConfig(config: NetplayConfig): NetplayConfig? {
        if (!config.isLobby) {
            return if (config.ip.isNotBlank()) config else null
        }

        repeat(20) { attempt ->
            val session =
                try {
                    // The caller runs on Main, so the network lookup is moved to IO.
                    withContext(Dispatchers.IO) {
                        NetplayLobbyClient.getSession(config.host, config.roomId)
                    }
                } catch (_: Exception) {
                    null
                }

            if (session != null && session.hostMethod == 3 && session.mitmIp.isNotBlank() && session.mitmPort in 1..65535 && session.mitmSession.isNotBlank()) {
                return config.copy(
                    ip = "",
                    mitmIp = session.mitmIp.trim(),
                    mitmSession = session.mitmSession.trim(),
                    port = session.port.takeIf { it in 1..65535 } ?: NetplayConfig.DEFAULT_PORT,
                    mitmPort = session.mitmPort,
                )
            }
            if (session != null && session.hostMethod != 3 && session.ip.isNotBlank() && session.port in 1..65535) {
                return config.copy(
                    ip = session.ip.trim(),
                    mitmIp = "",
                    mitmSession = "",
                    port = session.port,
                    mitmPort = 0,
                )
            }

            // Skips the wait after the last attempt, so a failed lookup returns right away.
            if (attempt < 19) {
                delay(500)
            }
        }
        return null
    }

    /**
     * Null messages become empty and all messages are trimmed, so whitespace-only text falls back
     * to the string resources below.
     */
    private fun handleEvent(event: NetplayEvent) {
        val msg = event.message.orEmpty().trim()
        when (event.type) {
            3 -> {
                notificationCount.value += 1
                val text = if (msg.isNotBlank()) msg else appContext.getString(R.string.game_netplay_notification)
                sideEffects.showToast(text)
            }

            5 -> {
                notificationCount.value += 1
            }

            // Netplay stopped
            4 -> {
                // A stop we requested without a toast gets none. Only one stop event is swallowed
                // per request.
                if (ignoreNextStopEvent) {
                    ignoreNextStopEvent = false
                    return
                }
                val text = if (msg.isNotBlank()) msg else appContext.getString(R.string.game_netplay_stopped)
                sideEffects.showToast(text)
            }

            // May announce the published lobby room
            0 -> {
                parseRoomId(msg)?.let { id -> roomIdState.value = id }
            }

            else -> { /* ignore */ }
        }
    }

    /**
     * Status and events get separate coroutines, so a slow handler for one stream does not hold up
     * the other.
     */
    override fun onCreate(owner: LifecycleOwner) {
        owner.launchOnState(Lifecycle.State.STARTED) {
            retroGameView.awaitView()
                .netplayStatus
                .collect { status ->
                    statusState.value = NetplayState.fromStatus(status)
                    if (!status.enabled) {
                        roomIdState.value = 0
                    }
                }
        }
        owner.launchOnState(Lifecycle.State.STARTED) {
            retroGameView.awaitView()
                .netplayEvents
                .collect { event ->
                    handleEvent(event)
                }
        }
    }

    /**
     * The stored config stays the resolved one even when the start is skipped, no view exists or
     * the lobby lookup fails.
     */
    fun applyConfig(config: NetplayConfig) {
        val resolved = config.resolved
        configState.value = resolved
        roomIdState.value = if (resolved.hasRoomId) resolved.roomId else 0

        // The config is kept, but a client, non-direct setup with no ip does not start netplay.
        if (!resolved.isDirectConnect && resolved.isClient && resolved.ip.isBlank()) {
            return
        }

        val view = retroGameView.getView() ?: return

        scope.launch(Dispatchers.Main) {
            val valid =
                if (resolved.isDirectConnect || resolved.mode != NetplayMode.REMOTE_LOBBY) {
                    resolved
                } else {
                    // Lobby lookup only runs for non-direct REMOTE_LOBBY configs; a null result
                    // ends the launch without starting or notifying.
                    resolveNetplayConfig(resolved)
                } ?: return@launch
            // Replaces the stored config with the concrete addresses the session lookup found.
            configState.value = valid

            view.startNetplay(valid.coreConfig)
        }
    }

    fun stopNetplay(showToast: Boolean) {
        val view = retroGameView.getView() ?: return
        // Set before launching, so the stop event the view emits is already filtered when it
        // arrives.
        ignoreNextStopEvent = !showToast

        scope.launch(Dispatchers.Main) {
            roomIdState.value = 0
            view.stopNetplay()
        }
    }

    /**
     * Always suppresses the stop toast and calls the view directly on the caller's thread; the
     * room id is cleared later, when the collector sees the disabled status.
     */
    fun stopNetplayIfActive() {
        if (!statusState.value.isActive) return
        ignoreNextStopEvent = true

        retroGameView.getView()?.stopNetplay()
    }
}
