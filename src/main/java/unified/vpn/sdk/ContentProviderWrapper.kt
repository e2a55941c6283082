/*
 * Blocks the calling thread while ContentResolver.call runs on the IO dispatcher under
 * withTimeout. runInterruptible interrupts that worker thread when the timeout cancels it, and a
 * null reply from the resolver is passed straight through.
 */
package unified.vpn.sdk

import android.content.Context
import android.net.Uri
import android.os.Bundle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeout

/**
 * Calls the content provider; a call that takes longer than timeoutMs ends in a
 * TimeoutCancellationException.
 */
class ContentProviderWrapper(
    private val context: Context,
    private val timeoutMs: Long
) {

    fun call(uri: Uri, method: String, arg: String?, extras: Bundle?): Bundle? = runBlocking {
        withTimeout(timeoutMs) {
            runInterruptible(Dispatchers.IO) {
                context.contentResolver.call(uri, method, arg, extras)
            }
        }
    }
}
