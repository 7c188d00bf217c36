// Stand-in for the PadKit touch library (its published API does not fit the calls here). The host
// creates the scope with a callback and shows the pads inside it; every control reports to it.
package gg.padkit

import androidx.compose.ui.geometry.Offset
import gg.padkit.ids.Id

/**
 * Receives each control's input: a button reports pressed true then false, with Offset.Zero; a
 * direction reports its x and y (y grows downwards), pressed while it is away from the centre.
 */
class PadKitScope(val onInput: (id: Id, pressed: Boolean, direction: Offset) -> Unit)
