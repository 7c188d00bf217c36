package com.pelreno.lemuroid.app.mobile.feature.gamemenu

/**
 * The game menu's destinations; route is the string each is registered and navigated under.
 */
enum class GameMenuRoute {
    HOME,
    SAVE,
    LOAD,
    CHEATS,
    NETPLAY,
    COMBO_KEYS,
    DELETE_COMBO_KEYS,
    TURBO_KEYS,
    DELETE_TURBO_KEYS,
    GAMEPAD_SETTINGS,
    OPTIONS,
    ;

    val route: String get() = name.lowercase()
}
