package com.pelreno.libretrodroid

/**
 * How the core runs netplay: as the server or as a client of [address]:[port], through the relay
 * at [relayHost]:[relayPort] when one is set. Discovery mode 1 announces a server on [lobby].
 */
data class NetplayConfig(
    val isServer: Boolean = false,
    val address: String = "",
    val port: Int = 55435,
    val discoveryMode: Int = 0,
    val lobby: NetplayLobbyConfig? = null,
    val relayHost: String = "",
    val relayPort: Int = 0,
    val relaySession: String = "",
    val localPortMask: Int = 1,
    val password: String = "",
    val nickname: String = "",
)
