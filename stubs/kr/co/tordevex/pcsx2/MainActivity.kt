// Stand-in for the embedded PS2 emulator's own main screen (a whole program, not rebuilt): shows
// what it was opened with.
package kr.co.tordevex.pcsx2

import standin.OpenedWithActivity

class MainActivity : OpenedWithActivity("PCSX2")
