package cheats

import java.io.Serializable

/**
 * A cheat handed to the game screen. A single cheat carries its code and whether it starts on; a
 * multi-option cheat carries its options and the index of the one chosen first.
 */
data class Cheat(
    val title: String,
    val code: String,
    val selected: Boolean,
    val options: List<CheatOption>,
    val defaultIndex: Int,
    val isCustom: Boolean,
    val arcadeVarPrefix: String,
) : Serializable
