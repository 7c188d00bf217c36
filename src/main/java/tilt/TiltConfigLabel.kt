package tilt

import lib.R

/**
 * A tilt configuration with the string that names it in the game menu.
 */
class TiltConfigLabel private constructor(private val configuration: TiltConfiguration) {
    fun configuration(): TiltConfiguration = configuration

    fun labelRes(): Int =
        when (configuration) {
            TiltConfiguration.Disabled -> R.string.game_menu_tilt_disabled
            TiltConfiguration.DPad -> R.string.game_menu_tilt_dpad
            TiltConfiguration.Analog -> R.string.game_menu_tilt_analog
        }

    companion object {
        fun from(configuration: TiltConfiguration): TiltConfigLabel = TiltConfigLabel(configuration)
    }
}
