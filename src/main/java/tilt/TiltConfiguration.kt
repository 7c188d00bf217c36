package tilt

/**
 * Which control the device's tilt drives. It is Serializable, so it travels as an extra.
 */
enum class TiltConfiguration {
    Disabled,
    DPad,
    Analog,
}
