package cheats

import java.io.Serializable

/**
 * One choice of a multi-option cheat: its description and its code.
 */
data class CheatOption(val description: String, val value: String) : Serializable
