/*
 * Stores combo key configs per game as a JSON list in a private SharedPreferences file, one entry
 * per game id. Writes load the current list, change it in memory and save the whole list back, so
 * a stored value that fails to decode is read as empty and is replaced by the next add or remove.
 */
package sellero

import android.content.Context
import com.pelreno.lemuroid.app.shared.settings.ComboKeyConfig
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object ComboKeyStore {
    private const val PREFS_NAME = "combo_keys_prefs"
    private const val KEY_PREFIX = "combo_key_configs_"

    fun loadConfigs(context: Context, gameId: String): List<ComboKeyConfig> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // If this game has no entry, the result is an empty list.
        val raw = prefs.getString(prefsKey(gameId), null) ?: return emptyList()
        return try {
            Json.decodeFromString<List<ComboKeyConfig>>(raw)
        } catch (e: Exception) { emptyList() }
    }

    fun prefsKey(gameId: String): String = KEY_PREFIX + gameId

    fun addConfig(context: Context, gameId: String, config: ComboKeyConfig) {
        val list = loadConfigs(context, gameId).toMutableList().apply { add(config) }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(prefsKey(gameId), Json.encodeToString(list))
            .apply()
    }

    fun removeConfig(context: Context, gameId: String, configId: String) {
        // Drops every config with this id; an unknown id rewrites the list unchanged.
        val list = loadConfigs(context, gameId).toMutableList().apply { removeAll { it.id == configId } }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(prefsKey(gameId), Json.encodeToString(list))
            .apply()
    }
}
