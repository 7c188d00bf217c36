// Stand-in for the PadKit touch library (its published API does not fit the calls here): the ids
// a control reports under.
package gg.padkit.ids

sealed interface Id {
    /** A keyboard or gamepad key, by its KeyEvent key code. */
    data class Key(val keyCode: Int) : Id

    /** A mouse button; the flag that is set names it (forward and back are the side buttons). */
    data class MouseButton(val left: Boolean, val middle: Boolean, val right: Boolean, val forward: Boolean = false, val back: Boolean = false) : Id

    /** A d-pad whose x and y are each -1, 0 or 1; the index names the motion source. */
    data class DiscreteDirection(val index: Int) : Id

    /** A stick whose x and y lie in -1..1; the index names the motion source. */
    data class ContinuousDirection(val index: Int) : Id
}
