package com.pelreno.lemuroid.app.shared.settings

import android.content.Context
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Gestor de persistencia de posiciones de botones.
 * 
 * Guarda offsets (X, Y) de cada botón individualmente por juego.
 */
object ButtonPositionManager {
    
    @Serializable
    data class ButtonOffset(
        val id: String,
        val offsetX: Float = 0f,
        val offsetY: Float = 0f
    )
    
    @Serializable
    data class GameButtonPositions(
        val gameId: String,
        val offsets: List<ButtonOffset> = emptyList()
    )
    
    private const val PREFS_NAME = "button_positions_prefs"
    
    /**
     * One entry per game, e.g. gameId "abc" is stored under "button_positions_abc".
     */
    fun getPrefsKey(gameId: String) = "button_positions_$gameId"
    
    /**
     * Carga las posiciones guardadas de los botones para un juego específico.
     */
    fun loadPositions(context: Context, gameId: String): GameButtonPositions {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // With nothing stored for this game, the result is an empty offset list, never null.
        val json = prefs.getString(getPrefsKey(gameId), null) ?: return GameButtonPositions(gameId)
        return try {
            Json.decodeFromString<GameButtonPositions>(json)
        } catch (e: Exception) {
            GameButtonPositions(gameId)
        }
    }
    
    /**
     * Guarda las posiciones de los botones para un juego específico.
     */
    fun savePositions(context: Context, gameId: String, positions: GameButtonPositions) {
        val json = Json.encodeToString(positions)
        // apply() writes to disk asynchronously, so a later load in this process already sees the
        // new value.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(getPrefsKey(gameId), json)
            .apply()
    }
    
    /**
     * Elimina las posiciones guardadas para un juego (reset a default).
     */
    fun clearPositions(context: Context, gameId: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .remove(getPrefsKey(gameId))
            .apply()
    }
}
