/*
 * Decides once, when the object is first used, whether debug mode is on, based on a system
 * property. An unrecognized value makes initialization throw.
 */
package app.debug

import java.util.concurrent.atomic.AtomicLong

internal object DebugConfig {
    private const val DEBUG_PROPERTY_NAME = "kotlinx.coroutines.debug"

    /**
     * A null value, off or auto disable debug mode, and an empty value or on enables it.
     */
    val isEnabled: Boolean = System.getProperty(DEBUG_PROPERTY_NAME).let { value ->
        when (value) {
            null -> false
            "", "on" -> true
            "off", "auto" -> false
            else -> error("System property '$DEBUG_PROPERTY_NAME' has unrecognized value '$value'")
        }
    }

    init {
        if (isEnabled) {
            System.getProperty("kotlinx.coroutines.stacktrace.recovery", "true")
        }
        AtomicLong(0L)
    }
}
