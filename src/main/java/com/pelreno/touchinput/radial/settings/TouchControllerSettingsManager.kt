package com.pelreno.touchinput.radial.settings

import android.content.Context

/** Keeps each touch controller's settings in preferences, under the controller's id. */
class TouchControllerSettingsManager(context: Context) {
    private val preferences = context.getSharedPreferences("touch_controller_settings", Context.MODE_PRIVATE)

    fun retrieveSettings(id: TouchControllerID): Settings {
        val default = Settings()
        return Settings(
            preferences.getFloat("${id.name}_scale", default.scale),
            preferences.getFloat("${id.name}_margin_x", default.marginX),
            preferences.getFloat("${id.name}_margin_y", default.marginY),
        )
    }

    fun storeSettings(id: TouchControllerID, settings: Settings) =
        preferences.edit()
            .putFloat("${id.name}_scale", settings.scale)
            .putFloat("${id.name}_margin_x", settings.marginX)
            .putFloat("${id.name}_margin_y", settings.marginY)
            .apply()

    /** Each value is a slider position in 0..1: scale grows the pads, the margins move them inwards. */
    data class Settings(
        val scale: Float = 0.5f,
        val marginX: Float = 0f,
        val marginY: Float = 0f,
    )
}
