package unified.vpn.sdk

import android.util.Log

/**
 * Writes the SDK's messages to [Log] under one tag.
 */
class Logger private constructor(
    private val tag: String,
) {
    /**
     * Logs an informational message
     */
    fun info(message: String) {
        Log.i(tag, message)
    }

    /**
     * Logs a warning
     */
    fun warning(message: String) {
        Log.w(tag, message)
    }

    /**
     * Logs an error with its stack trace
     */
    fun error(e: Throwable) {
        Log.e(tag, e.message, e)
    }

    companion object {
        /**
         * @return a logger writing under [tag]
         */
        fun create(tag: String): Logger {
            return Logger(tag)
        }
    }
}
