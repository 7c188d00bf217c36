package sellero

import android.content.Context
import com.pelreno.lemuroid.app.shared.settings.TurboKeyConfig
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object TurboKeyStorage {

    /**
     * Every game shares this one file; prefsKey gives each game its own entry.
     */
    private const val PREFS_NAME = "turbo_keys_prefs"

    /**
     * A gameId of "abc" gives "turbo_key_configs_abc".
     */
    fun prefsKey(gameId: String): String {
        return "turbo_key_configs_$gameId"
    }

    fun loadConfigs(context: Context, gameId: String): List<TurboKeyConfig> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val jsonString = prefs.getString(prefsKey(gameId), null) ?: return emptyList()
        
        // JSON that fails to decode gives an empty list, so the next remove or add overwrites it.
        return try {
            Json.decodeFromString<List<TurboKeyConfig>>(jsonString)
        } catch (e: Exception) {
            emptyList()
        }
    }

    // Removes every stored config with the given id and writes the rest back.
    fun removeConfig(context: Context, gameId: String, configId: String) {
        val configs = loadConfigs(context, gameId).toMutableList()
        configs.removeAll { it.id == configId }
        
        val jsonString = Json.encodeToString(configs)
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(prefsKey(gameId), jsonString).apply()
    }

    /**
     * Appends without checking ids; removeConfig later removes every entry with a matching id.
     */
    fun addConfig(context: Context, gameId: String, config: TurboKeyConfig) {
        val configs = loadConfigs(context, gameId).toMutableList()
        configs.add(config)
        
        val jsonString = Json.encodeToString(configs)
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(prefsKey(gameId), jsonString).apply()
    }
}
