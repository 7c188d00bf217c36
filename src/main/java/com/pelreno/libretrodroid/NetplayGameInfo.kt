package com.pelreno.libretrodroid

/** The loaded game as the core reports it for netplay; a save-state size of 0 means none. */
class NetplayGameInfo(
    val serializeSize: Int,
    val coreName: String,
    val coreVersion: String,
    val contentName: String,
    val contentHash: Long,
)
