/*
 * Keeps static key tables: keyCodeMap turns a key code into an action number, altKeyMap turns an
 * action back into a key code, keyNames labels special codes, and currentKeyMap turns Android key
 * codes into these key codes. The static block fills the first three; applyConfig stores the
 * keyboard type, rebuilds currentKeyMap from defaults plus configured overrides, and then calls
 * applyKeyboardType, which reads that type. Nothing clears the tables, so entries added for one
 * type remain after later calls.
 */
package app.keymap;

import config.ScanConfig;

import android.util.SparseIntArray;
import android.view.KeyEvent;

import androidx.collection.SparseArrayCompat;

/**
 * 按键映射。
 */
public abstract class KeyMap {

    /**
     * Filled only by applyKeyboardType, pairing each standard negative code with the one used by
     * that keyboard type.
     */
    public static final SparseIntArray typeKeyMap = new SparseIntArray();

    public final static SparseIntArray keyCodeMap = new SparseIntArray();

    public static final SparseIntArray altKeyMap = new SparseIntArray();
    public static final SparseArrayCompat keyNames = new SparseArrayCompat();

    // 键码 -> 游戏动作；负数键码为方向键、确认键和功能键
    static {
        // Codes 48 to 57, 42 and 35 are those createDefaultMap gives the digit, star and pound
        // keys; several digits share action 0.
        keyCodeMap.put(48, 0);
        keyCodeMap.put(49, 0);
        keyCodeMap.put(50, 1);
        keyCodeMap.put(51, 0);
        keyCodeMap.put(52, 2);
        keyCodeMap.put(53, 8);
        keyCodeMap.put(54, 5);
        keyCodeMap.put(55, 9);
        keyCodeMap.put(56, 6);
        keyCodeMap.put(57, 10);
        keyCodeMap.put(42, 11);
        keyCodeMap.put(35, 12);
        registerKey(-1, 1, "UP");
        registerKey(-2, 6, "DOWN");
        registerKey(-3, 2, "LEFT");
        registerKey(-4, 5, "RIGHT");
        registerKey(-5, 8, "SELECT");
        registerKey(-6, 0, "SOFT1");
        registerKey(-7, 0, "SOFT2");
        registerKey(-8, 0, "CLEAR");
        registerKey(-10, 0, "SEND");
        registerKey(-11, 0, "END");
        // A later putAltKey for the same action replaces the earlier key code.
        putAltKey(1, -1);
        putAltKey(2, -3);
        putAltKey(5, -4);
        putAltKey(6, -2);
        putAltKey(8, -5);
        putAltKey(9, 55);
        putAltKey(10, 57);
        putAltKey(11, 42);
        putAltKey(12, 35);
    }

    public static void putAltKey(int altKey, int realKey) {
        altKeyMap.put(altKey, realKey);
    }

    public static void registerKey(int keyCode, int altKey, String name) {
        keyCodeMap.put(keyCode, altKey);
        keyNames.put(keyCode, name);
    }

    /**
     * Only 1 and 2 change the tables; any other value keeps the defaults.
     */
    public static int keyboardType;

    /**
     * Null until applyConfig runs.
     */
    public static SparseIntArray currentKeyMap;

    // Android 按键 -> 键码 的默认映射
    public static SparseIntArray createDefaultMap() {
        // Builds a fresh array on each call, so edits to one result never reach another.
        final SparseIntArray defaultMap = new SparseIntArray();
        defaultMap.append(KeyEvent.KEYCODE_SOFT_LEFT, -6);
        defaultMap.append(KeyEvent.KEYCODE_SOFT_RIGHT, -7);
        defaultMap.append(KeyEvent.KEYCODE_BACK, 0);
        defaultMap.append(KeyEvent.KEYCODE_CALL, -10);
        defaultMap.append(KeyEvent.KEYCODE_ENDCALL, -11);
        defaultMap.append(KeyEvent.KEYCODE_0, 48);
        defaultMap.append(KeyEvent.KEYCODE_1, 49);
        defaultMap.append(KeyEvent.KEYCODE_2, 50);
        defaultMap.append(KeyEvent.KEYCODE_3, 51);
        defaultMap.append(KeyEvent.KEYCODE_4, 52);
        defaultMap.append(KeyEvent.KEYCODE_5, 53);
        defaultMap.append(KeyEvent.KEYCODE_6, 54);
        defaultMap.append(KeyEvent.KEYCODE_7, 55);
        defaultMap.append(KeyEvent.KEYCODE_8, 56);
        defaultMap.append(KeyEvent.KEYCODE_9, 57);
        defaultMap.append(KeyEvent.KEYCODE_STAR, 42);
        defaultMap.append(KeyEvent.KEYCODE_POUND, 35);
        defaultMap.append(KeyEvent.KEYCODE_DPAD_UP, -1);
        defaultMap.append(KeyEvent.KEYCODE_DPAD_DOWN, -2);
        defaultMap.append(KeyEvent.KEYCODE_DPAD_LEFT, -3);
        defaultMap.append(KeyEvent.KEYCODE_DPAD_RIGHT, -4);
        defaultMap.append(KeyEvent.KEYCODE_ENTER, -5);
        defaultMap.append(KeyEvent.KEYCODE_DEL, -8);
        return defaultMap;
    }

    // 按键盘类型替换方向键与软键的键码
    public static void applyKeyboardType() {
        if (keyboardType == 1) {
            typeKeyMap.put(-3, -61);
            typeKeyMap.put(-4, -62);
            typeKeyMap.put(-1, -59);
            typeKeyMap.put(-2, -60);
            typeKeyMap.put(-6, -1);
            typeKeyMap.put(-7, -4);

            putAltKey(2, -61);
            putAltKey(5, -62);
            putAltKey(1, -59);
            putAltKey(6, -60);
            registerKey(-59, 1, "UP");
            registerKey(-60, 6, "DOWN");
            registerKey(-61, 2, "LEFT");
            registerKey(-62, 5, "RIGHT");
            // Type 1 reuses -1 and -4 for the soft keys, overwriting the default UP and RIGHT
            // registrations of those codes.
            registerKey(-1, 0, "SOFT1");
            registerKey(-4, 0, "SOFT2");
        } else if (keyboardType == 2) {
            typeKeyMap.put(-1, -1);
            typeKeyMap.put(-2, -6);
            typeKeyMap.put(-3, -2);
            typeKeyMap.put(-4, -5);
            typeKeyMap.put(-5, -20);
            typeKeyMap.put(-6, -21);
            typeKeyMap.put(-7, -22);

            putAltKey(2, -2);
            putAltKey(5, -5);
            putAltKey(1, -1);
            putAltKey(6, -6);
            putAltKey(8, -20);
            // Type 2 reassigns negative codes the same way, e.g. -2 now means LEFT and -5 RIGHT.
            registerKey(-1, 1, "UP");
            registerKey(-6, 6, "DOWN");
            registerKey(-2, 2, "LEFT");
            registerKey(-5, 5, "RIGHT");
            registerKey(-20, 8, "SELECT");
            registerKey(-21, 0, "SOFT1");
            registerKey(-22, 0, "SOFT2");
        }
    }

    public static void applyConfig(ScanConfig config) {
        keyboardType = config.keyboardType;

        // Custom entries replace defaults with the same Android key code and add new ones.
        final SparseIntArray currentKeyMap = createDefaultMap();
        SparseIntArray dynamicKeyMap = config.customKeyMap;
        if (dynamicKeyMap != null) {
            int size = dynamicKeyMap.size();
            for (int i = 0; i < size; i++) {
                int key = dynamicKeyMap.keyAt(i);
                int value = dynamicKeyMap.valueAt(i);
                currentKeyMap.put(key, value);
            }
        }
        // Published only after merging, so the type remapping that follows sees the final map.
        KeyMap.currentKeyMap = currentKeyMap;
        applyKeyboardType();
    }

}
