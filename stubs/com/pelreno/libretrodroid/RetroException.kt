package com.pelreno.libretrodroid

/** Stand-in for the native libretro core's error: the core failed with [errorCode]. */
class RetroException(val errorCode: Int) : RuntimeException("libretro core error $errorCode") {
    companion object {
        const val ERROR_NO_GAME = 1
        const val ERROR_SERIALIZATION = 2
    }
}
