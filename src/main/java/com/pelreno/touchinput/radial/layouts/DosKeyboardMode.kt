/*
 * Names the two DOS keyboard layouts, Simple and Full.
 */
package com.pelreno.touchinput.radial.layouts

enum class DosKeyboardMode { Simple, Full }
