package controller

import com.pelreno.touchinput.radial.settings.TouchControllerID

/**
 * The touch controller the game screen shows, and whether it goes without the side containers and
 * lies over the game instead.
 */
data class TouchControllerState(
    val touchControllerId: TouchControllerID,
    val hideSideContainers: Boolean = false,
)
