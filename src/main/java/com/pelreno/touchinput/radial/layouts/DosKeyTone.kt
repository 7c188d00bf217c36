/*
 * Names three tones a DOS key can be drawn in.
 */
package com.pelreno.touchinput.radial.layouts

enum class DosKeyTone { Standard, Accent, Utility }
