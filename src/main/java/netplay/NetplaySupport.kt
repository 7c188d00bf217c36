/*
 * Names whether netplay is supported or not supported.
 */
package netplay

enum class NetplaySupport {
    NOT_SUPPORTED,
    SUPPORTED,
}
