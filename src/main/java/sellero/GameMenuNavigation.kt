package sellero

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import com.pelreno.lemuroid.app.mobile.feature.gamemenu.GameMenuRoute

/**
 * The screen is registered under route.route. navigateToRoute must pass a route with the same
 * string to reach it.
 */
fun NavGraphBuilder.addRouteComposable(
    route: GameMenuRoute,
    content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit
) {
    composable(
        route = route.route,
        content = content
    )
}

fun NavController.navigateToRoute(
    route: GameMenuRoute
) {
    // Pushes onto the back stack with default options.
    navigate(route.route)
}
