package kr.co.tordevex.pcsx2

/**
 * Plain stand-in for the native PS2 core, which is not rebuilt here. It runs no game: it records
 * each call it is handed in [calls] and the last settings in [settings], and answers
 * [getGameSerial] with [runningGameSerial], which is null until whoever loads a game sets it.
 * A save state keeps only the booted game and its slot, in [savedSlots], so that the slot is then
 * found taken for that game.
 */
object NativeApp {
    val calls = mutableListOf<String>()
    var settings: Map<String, String> = emptyMap()
    var runningGameSerial: String? = null
    val savedSlots = mutableSetOf<Pair<String?, Int>>()
    private var bootedGame: String? = null

    fun boot(biosFolder: String?, ps2BaseFolder: String?, gameFile: String?, cheatsPath: String?) {
        calls.add("boot $biosFolder $ps2BaseFolder $gameFile $cheatsPath")
        bootedGame = gameFile
    }

    fun applySettings(settings: Map<String, String>) {
        calls.add("applySettings")
        this.settings = settings
    }

    fun getGameSerial(): String? = runningGameSerial

    fun setCheatEnabled(name: String, enabled: Boolean) {
        calls.add("setCheatEnabled $name $enabled")
    }

    fun saveStateToSlot(slot: Int) {
        calls.add("saveStateToSlot $slot")
        savedSlots.add(bootedGame to slot)
    }

    fun loadStateFromSlot(slot: Int) {
        calls.add("loadStateFromSlot $slot")
    }

    fun hasSaveStateInSlot(slot: Int): Boolean = (bootedGame to slot) in savedSlots

    fun onNativeSurfaceDestroyed() {
        calls.add("onNativeSurfaceDestroyed")
    }

    fun shutdownAndWait() {
        calls.add("shutdownAndWait")
    }
}
