package com.pelreno.libretrodroid

/**
 * The lobby a hosted session is announced on. Blank fields are filled from the loaded game, a
 * player count of 0 is counted from the session, and a negative spectator count is not sent.
 */
data class NetplayLobbyConfig(
    val serverUrl: String = "",
    val heartbeatIntervalMs: Int = 30_000,
    val roomName: String = "",
    val playerCount: Int = 0,
    val spectatorCount: Int = -1,
    val coreName: String = "",
    val coreVersion: String = "",
    val gameName: String = "",
    val gameCrc: String = "",
    val gameId: String = "",
    val hasPassword: Boolean = false,
    val hasSpectatePassword: Boolean = false,
    val frontend: String = "",
    val frontendVersion: String = "",
    val subsystemName: String = "",
)
