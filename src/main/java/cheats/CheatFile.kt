package cheats

import java.io.File

/**
 * Reads a libretro cheat file (.cht): "cheats = N", then cheatI_desc, cheatI_code and
 * cheatI_enable for each I below N, values quoted or bare.
 */
fun readCheatFile(file: File): List<Cheat> {
    val values =
        file.readLines()
            .map { it.split("=", limit = 2) }
            .filter { it.size == 2 }
            .associate { (key, value) -> key.trim() to value.trim().removeSurrounding("\"") }
    val count = values["cheats"]?.toIntOrNull() ?: 0
    return (0 until count).map { index ->
        Cheat(
            title = values["cheat${index}_desc"].orEmpty(),
            code = values["cheat${index}_code"].orEmpty(),
            selected = values["cheat${index}_enable"] == "true",
            options = listOf(),
            defaultIndex = -1,
            isCustom = false,
            arcadeVarPrefix = "",
        )
    }
}
