/*
 * Exposes the IO dispatcher as a `Dispatchers` extension and a top-level property.
 */
package kotlinx.coroutines

public val Dispatchers.IO: CoroutineDispatcher
    get() = Dispatchers.IO

public val IO: CoroutineDispatcher
    get() = Dispatchers.IO
