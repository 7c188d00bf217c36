/*
 * Holds a selector's title, options, current index and callback taking the chosen index.
 */
package sellero

class OptionSelectorConfig(
    val title: String,
    val options: List<String>,
    val index: Int,
    val onSelect: (Int) -> Unit
)
