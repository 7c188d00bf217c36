// Obfuscated name of kotlinx.coroutines' Flow, as the library DAO interface names it.
package I8

import kotlinx.coroutines.flow.Flow

interface g_2<T> : Flow<T>
