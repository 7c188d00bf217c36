// Stand-in for the embedded emulator front end's main screen (a whole program, not rebuilt):
// shows what it was opened with, such as the route extra.
package com.pelreno.lemuroid.app.mobile.feature.main

import standin.OpenedWithActivity

class MainActivity : OpenedWithActivity("Lemuroid")
