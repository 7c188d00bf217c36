package f6

/**
 * The systems the program plays: those MainActivity detects from a file's extension.
 */
object g_2 {
    private val supportedSystemIds = setOf("gb", "gbc", "gba", "md", "psx", "psp", "snes", "n64", "nds", "nes")

    /** Throws IllegalArgumentException for a system id the program does not support. */
    fun b(systemId: String) {
        require(systemId in supportedSystemIds) { "Unsupported system id: $systemId" }
    }
}
