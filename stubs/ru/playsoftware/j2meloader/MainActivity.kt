// Stand-in for the embedded J2ME loader's main screen (a whole program, not rebuilt): shows what
// it was opened with, such as the game's URI and MIME type.
package ru.playsoftware.j2meloader

import standin.OpenedWithActivity

class MainActivity : OpenedWithActivity("J2ME Loader")
