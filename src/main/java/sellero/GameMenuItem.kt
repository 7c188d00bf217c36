/*
 * Holds a menu entry's title, icon and the action run on click.
 */
package sellero

import com.pelreno.lemuroid.app.mobile.feature.gamemenu.GameMenuIcon

class GameMenuItem(
    val title: String,
    val icon: GameMenuIcon,
    val onClick: () -> Unit
)
