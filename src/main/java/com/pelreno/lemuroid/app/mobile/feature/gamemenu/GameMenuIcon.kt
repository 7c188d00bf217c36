package com.pelreno.lemuroid.app.mobile.feature.gamemenu

import androidx.annotation.DrawableRes
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A menu item's icon: a Compose vector or a drawable resource.
 */
sealed class GameMenuIcon {
    class Vector(val imageVector: ImageVector) : GameMenuIcon()

    class Resource(@DrawableRes val resId: Int) : GameMenuIcon()
}
