package com.pelreno.libretrodroid

/** A netplay event from the core: 0 information, 1 error, 3 and 5 notifications, 4 stopped. */
class NetplayEvent {
    var type: Int = 0
    var message: String? = null
    var frame: Int = 0
}
