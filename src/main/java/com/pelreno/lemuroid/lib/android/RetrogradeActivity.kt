package com.pelreno.lemuroid.lib.android

import androidx.activity.ComponentActivity

/** Base of the library's activities. */
abstract class RetrogradeActivity : ComponentActivity()
