// Obfuscated name of Kotlin's Continuation, as the library DAO interface names it.
package e8

import kotlin.coroutines.Continuation

interface d_2<T> : Continuation<T>
