/*
 * Logs throwables at error level under the tag passed to create.
 */
package unified.vpn.sdk

import android.util.Log

class Logger private constructor(private val tag: String) {

    fun error(throwable: Throwable) {
        Log.e(tag, throwable.message, throwable)
    }

    companion object {
        fun create(tag: String): Logger = Logger(tag)
    }
}
