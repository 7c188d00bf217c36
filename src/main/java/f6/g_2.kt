package f6

/**
 * The systems the program plays: those MainActivity detects from a file's extension, and those the
 * game screen has a touch controller for.
 */
object g_2 {
    private val supportedSystemIds =
        setOf("gb", "gbc", "gba", "md", "psx", "psp", "snes", "n64", "nds", "nes", "dos", "ws", "wsc", "3ds", "ps2")

    /** Throws IllegalArgumentException for a system id the program does not support. */
    fun b(systemId: String) {
        require(systemId in supportedSystemIds) { "Unsupported system id: $systemId" }
    }
}
