package com.pelreno.libretrodroid

/** The core's netplay state, as GLRetroView reports it. */
data class NetplayStatus(
    val enabled: Boolean = false,
    val hosting: Boolean = false,
    val connected: Boolean = false,
    val phase: Int = 0,
    val port: Int = 0,
    val relayEnabled: Boolean = false,
    val relaySession: String? = null,
)
