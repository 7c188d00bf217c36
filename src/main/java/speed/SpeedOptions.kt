package speed

/**
 * The speeds the game menu offers, as multiples of the normal frame rate.
 */
object SpeedOptions {
    fun speedMultipliers(): List<Int> = listOf(1, 2, 3, 4)

    fun fastForwardSpeeds(): List<Int> = listOf(2, 3, 4, 5)

    fun label(speed: Int): String = "${speed}x"
}
