/*
 * Turns the PS2 settings menu into a stored and applied configuration. Each enum maps a menu
 * position to a setting and falls back to a set constant for any unknown position. PS2Config keeps
 * every setting with its default, and sanitized clamps the numbers. applyToEmulator passes the
 * values to the core as strings. Its companion keeps one JSON entry for global settings and one
 * for each game serial in a private preferences file, and load picks the most specific entry that
 * decodes.
 */
package kr.co.tordevex.pcsx2.ps2

import android.content.Context
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kr.co.tordevex.pcsx2.NativeApp

// The ids are the positions in the matching option lists of ps2.xml.
enum class AspectRatio(val id: Int) {
    STRETCH(0), AUTO(1), RATIO_4_3(2), RATIO_16_9(3);

    companion object {
        /**
         * Any id with no match, such as 7 or -1, gives AUTO instead of failing.
         */
        fun fromId(id: Int) = entries.firstOrNull { it.id == id } ?: AUTO
    }
}

enum class AccBlendLevel(val id: Int) {
    MINIMUM(0), BASIC(1), MEDIUM(2), HIGH(3), FULL(4), MAXIMUM(5);

    companion object {
        /**
         * Unknown ids fall back to BASIC, the same level the config uses by default.
         */
        fun fromId(id: Int) = entries.firstOrNull { it.id == id } ?: BASIC
    }
}

enum class GSRenderer(val menuIndex: Int) {
    AUTO(0), OPENGL(1), VULKAN(2), SOFTWARE(3);

    companion object {
        /**
         * This lookup uses the menu position, not an id, and any position outside 0..3 gives AUTO.
         */
        fun fromMenuIndex(index: Int) = entries.firstOrNull { it.menuIndex == index } ?: AUTO
    }
}

enum class MipmapMode(val id: Int) {
    OFF(0), BASIC(1), FULL(2);

    companion object {
        fun fromId(id: Int) = entries.firstOrNull { it.id == id } ?: BASIC
    }
}

enum class HalfPixelOffset(val id: Int) {
    OFF(0), NORMAL(1), SPECIAL(2), SPECIAL_AGGRESSIVE(3), ALIGN_TO_NATIVE(4);

    companion object {
        fun fromId(id: Int) = entries.firstOrNull { it.id == id } ?: OFF
    }
}

enum class TexturePreloading(val id: Int) {
    NONE(0), PARTIAL(1), FULL(2);

    companion object {
        /**
         * The fallback here is FULL, which matches the config default, not the lowest level.
         */
        fun fromId(id: Int) = entries.firstOrNull { it.id == id } ?: FULL
    }
}

enum class LimiterMode(val id: Int) {
    NOMINAL(0), TURBO(1), SLOW(2), UNLIMITED(3);

    companion object {
        fun fromId(id: Int) = entries.firstOrNull { it.id == id } ?: NOMINAL
    }
}

// Index 1 is normal speed, the menu's fallback.
val RUNNING_SPEED_VALUES = listOf(0.5f, 1.0f, 1.5f, 2.0f, 3.0f, 4.0f)
/**
 * The labels line up index for index with the values, so 0.5f gives "50%" and 1.5f gives "150%".
 * toInt truncates, so a fraction of a percent is dropped.
 */
val RUNNING_SPEEDS = RUNNING_SPEED_VALUES.map { "${(it * 100).toInt()}%" }

private const val MAX_UPSCALE_MULTIPLIER = 8
private const val PREFS_NAME = "ps2_config_prefs"
private const val GLOBAL_KEY = "global"
/**
 * encodeDefaults writes every field, even an unchanged one, into both stored and applied JSON.
 * ignoreUnknownKeys lets stored JSON with keys this class lacks still decode.
 */
private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }

@Serializable
data class PS2Config(
    val aspectRatio: AspectRatio = AspectRatio.AUTO,
    val blendingAccuracy: AccBlendLevel = AccBlendLevel.BASIC,
    val renderer: GSRenderer = GSRenderer.AUTO,
    val upscaleMultiplier: Int = 1,
    val mipmapMode: MipmapMode = MipmapMode.BASIC,
    val halfPixelOffset: HalfPixelOffset = HalfPixelOffset.OFF,
    val texturePreloading: TexturePreloading = TexturePreloading.FULL,
    val limiterMode: LimiterMode = LimiterMode.NOMINAL,
    val nominalScalar: Float = 1.0f,
    val eeCycleSkip: Int = 0,
    val eeCycleRate: Int = 0,
    val enableWideScreenPatches: Boolean = false,
    val enableNoInterlacingPatches: Boolean = false,
    val enablePatches: Boolean = true,
    val enableCheats: Boolean = false,
    val loadTextures: Boolean = false,
    val asyncTextureLoading: Boolean = false,
    val precacheTextureReplacements: Boolean = false,
    val shadeBoost: Boolean = false,
    val shadeBoostBrightness: Int = 50,
    val shadeBoostContrast: Int = 50,
    val shadeBoostSaturation: Int = 50
) {
    // Brings every number back into the range its menu control offers.
    fun sanitized() = copy(
        upscaleMultiplier = upscaleMultiplier.coerceIn(1, MAX_UPSCALE_MULTIPLIER),
        nominalScalar = nominalScalar.coerceIn(RUNNING_SPEED_VALUES.first(), RUNNING_SPEED_VALUES.last()),
        eeCycleSkip = eeCycleSkip.coerceIn(0, 3),
        eeCycleRate = eeCycleRate.coerceIn(-3, 3),
        shadeBoostBrightness = shadeBoostBrightness.coerceIn(0, 200),
        shadeBoostContrast = shadeBoostContrast.coerceIn(0, 200),
        shadeBoostSaturation = shadeBoostSaturation.coerceIn(0, 200)
    )

    // Hands the core every setting as name to value, enums by name.
    fun applyToEmulator() {
        // Enums encode as their constant names, and numbers and booleans as text. For example,
        // aspectRatio becomes "AUTO" and upscaleMultiplier becomes "1". The values go to the core
        // as stored, without a call to sanitized.
        NativeApp.applySettings(json.encodeToJsonElement(this).jsonObject.mapValues { it.value.jsonPrimitive.content })
    }

    companion object {
        fun saveGlobal(context: Context, config: PS2Config) = save(context, GLOBAL_KEY, config)

        /**
         * Per-game entries sit in the same file as the global one, under "game_" plus the serial.
         * For example, serial ABC is stored under "game_ABC".
         */
        fun savePerGame(context: Context, serial: String, config: PS2Config) = save(context, "game_$serial", config)

        /**
         * The game's own settings when it has some, else the global ones, else the defaults.
         * Stored JSON that fails to decode counts as missing.
         */
        fun load(context: Context, serial: String?): PS2Config =
            serial?.let { read(context, "game_$it") } ?: read(context, GLOBAL_KEY) ?: PS2Config()

        /**
         * apply writes to disk later, but the preferences in memory hold the new value at once, so
         * a load right after a save returns it.
         */
        private fun save(context: Context, key: String, config: PS2Config) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(key, json.encodeToString(config)).apply()
        }

        private fun read(context: Context, key: String): PS2Config? {
            // A key that was never saved gives null, and no parsing is tried.
            val jsonString = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, null)
            return try {
                jsonString?.let { json.decodeFromString<PS2Config>(it) }
            } catch (e: Exception) {
                // A malformed string or an enum name with no matching constant gives null here, so
                // load moves on to the global entry and then to the defaults.
                null
            }
        }
    }
}
