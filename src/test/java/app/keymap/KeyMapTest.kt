/*
 * Exercises KeyMap.applyConfig, which rebuilds shared static maps from a ScanConfig. Because the
 * maps are global, each call replaces what the previous one set, so every assertion must follow
 * right after its call. With the default type, custom keys pass through and typeKeyMap stays
 * empty. Types 1 and 2 fill typeKeyMap, keyNames, altKeyMap and keyCodeMap with their own codes.
 */
package app.keymap

import android.util.SparseIntArray
import android.view.KeyEvent
import config.ScanConfig
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeyMapTest {
    @Test
    fun appliesKeyboardTypesAndCustomKeys() {
        KeyMap.applyConfig(ScanConfig().apply {
            customKeyMap = SparseIntArray().apply { put(KeyEvent.KEYCODE_A, 49); put(KeyEvent.KEYCODE_DPAD_UP, -2) }
        })
        // KEYCODE_5 has no custom entry yet still maps to 53, so the custom keys are laid over a
        // base table rather than replacing it.
        assertEquals(listOf(49, -2, 53, 0), listOf(KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_BACK).map(KeyMap.currentKeyMap::get))
        assertEquals(listOf(0, "UP"), listOf(KeyMap.typeKeyMap.size(), KeyMap.keyNames.get(-1)))

        KeyMap.applyConfig(ScanConfig().apply { keyboardType = 1 })
        // The custom map from the previous call no longer applies here: DPAD_UP reads -1 instead
        // of -2.
        assertEquals(-1, KeyMap.currentKeyMap.get(KeyEvent.KEYCODE_DPAD_UP))
        assertEquals(listOf(-61, -59, -1), listOf(-3, -1, -6).map(KeyMap.typeKeyMap::get))
        // keyNames and altKeyMap are keyed by the type's own codes, so the same name "UP" now sits
        // under -59.
        assertEquals(listOf("UP", "SOFT1", -61), listOf(KeyMap.keyNames.get(-59), KeyMap.keyNames.get(-1), KeyMap.altKeyMap.get(2)))

        KeyMap.applyConfig(ScanConfig().apply { keyboardType = 2 })
        assertEquals(listOf(-20, -22), listOf(-5, -7).map(KeyMap.typeKeyMap::get))
        assertEquals(listOf("SELECT", "UP", -20, 8), listOf(KeyMap.keyNames.get(-20), KeyMap.keyNames.get(-1), KeyMap.altKeyMap.get(8), KeyMap.keyCodeMap.get(-20)))
    }
}
