package com.pelreno.lemuroid.lib.library

/**
 * The systems the program plays: those MainActivity detects from a file's extension, and those the
 * game screen has a touch controller for.
 */
object SystemIds {
    private val supportedSystemIds =
        setOf("gb", "gbc", "gba", "md", "psx", "psp", "snes", "n64", "nds", "nes", "dos", "ws", "wsc", "3ds", "ps2")

    /** Throws IllegalArgumentException for a system id the program does not support. */
    fun requireSupported(systemId: String) {
        require(systemId in supportedSystemIds) { "Unsupported system id: $systemId" }
    }
}
