package kr.co.tordevex.pcsx2

/**
 * Plain stand-in for the native PS2 core, which is not rebuilt here. It runs no game: it records
 * each call it is handed in [calls] and the last settings in [settings], and answers
 * [getGameSerial] with [runningGameSerial], which is null until whoever loads a game sets it.
 */
object NativeApp {
    val calls = mutableListOf<String>()
    var settings: Map<String, String> = emptyMap()
    var runningGameSerial: String? = null

    fun boot(biosFolder: String?, ps2BaseFolder: String?, gameFile: String?, cheatsPath: String?) {
        calls.add("boot $biosFolder $ps2BaseFolder $gameFile $cheatsPath")
    }

    fun applySettings(settings: Map<String, String>) {
        calls.add("applySettings")
        this.settings = settings
    }

    fun getGameSerial(): String? = runningGameSerial

    fun onNativeSurfaceDestroyed() {
        calls.add("onNativeSurfaceDestroyed")
    }

    fun shutdownAndWait() {
        calls.add("shutdownAndWait")
    }
}
