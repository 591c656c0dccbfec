/*
 * Declares a coroutine context element type with no members of its own.
 */
package app.debug

import kotlin.coroutines.CoroutineContext

internal interface DebugHook : CoroutineContext.Element
