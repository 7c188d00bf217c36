package resources

import lib.R

/**
 * The string resources of the combo and turbo key screens.
 */
object ComboKeysStrings {
    val addCombo = R.string.combo_keys_add
    val selectedKeys = R.string.combo_keys_selected
    val noKeys = R.string.combo_keys_none
    val comboName = R.string.combo_keys_name
    val comboMode = R.string.combo_keys_mode
    val simultaneous = R.string.combo_keys_simultaneous
    val sequence = R.string.combo_keys_sequence
    val cancel = R.string.combo_keys_cancel
}
