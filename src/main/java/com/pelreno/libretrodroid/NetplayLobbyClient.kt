package com.pelreno.libretrodroid

import java.util.Locale

/**
 * Keeps the low 32 bits, so -1 formats as FFFFFFFF and the result is always eight hex digits.
 */
internal fun formatLobbyCrc(value: Long): String = String.format(Locale.US, "%08X", value and 0xffff_ffffL)
