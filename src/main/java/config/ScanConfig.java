package config;

import android.util.SparseIntArray;

/**
 * A game's key settings: the keyboard type (0 default, 1 and 2 other phone layouts) and the keys
 * the player mapped, Android key code to game key code, or null.
 */
public class ScanConfig {
    public int keyboardType;
    public SparseIntArray customKeyMap;
}
