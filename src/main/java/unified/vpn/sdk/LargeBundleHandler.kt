/*
 * Moves Bundles too large to pass inline through a pipe. The sender marshals the Bundle. Above a
 * size threshold, it returns a Bundle holding only the pipe's read end, while a background thread
 * writes the bytes into the write end. The receiver reads the pipe to its end and unmarshals the
 * Bundle back. On any failure it falls back to the Bundle it was given. Handed-out read ends are
 * tracked and closed after ten seconds.
 */
package unified.vpn.sdk

import android.os.Bundle
import android.os.Parcel
import android.os.ParcelFileDescriptor
import okhttp3.internal.closeQuietly
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class LargeBundleHandler {

    /**
     * Holds the read ends handed out by sendLargeBundle. It is a copy-on-write list because writer
     * threads prune it concurrently.
     */
    private val sendPipes: MutableList<ParcelInfo> = CopyOnWriteArrayList()

    data class ParcelInfo(val descriptor: ParcelFileDescriptor, val timestamp: Long)

    private fun clearPipes() {
        val now = System.currentTimeMillis()

        // Entries older than ten seconds are closed. This sweep runs only when a writer thread
        // finishes.
        val timeoutPipes = sendPipes.filter {
            now - it.timestamp > TimeUnit.SECONDS.toMillis(10)
        }

        sendPipes.removeAll(timeoutPipes.toSet())

        timeoutPipes.forEach {
            it.descriptor.closeQuietly()
        }
    }

    fun sendLargeBundle(original: Bundle): Bundle {

        if (original.keySet().isEmpty()) {
            return Bundle.EMPTY
        }

        val parcel = Parcel.obtain()

        parcel.writeBundle(original)

        val bytes: ByteArray = parcel.marshall()

        try {

            // A Bundle that marshals to 102400 bytes is returned unchanged, and one of 102401
            // bytes goes through a pipe.
            if (bytes.size > MIN_LENGTH_FOR_LARGE) {

                val pipe = ParcelFileDescriptor.createPipe()

                val readFD = pipe[0]
                val writeFD = pipe[1]
                val result = Bundle()

                sendPipes.add(ParcelInfo(readFD, System.currentTimeMillis()))

                result.putParcelable(KEY_READ, readFD)

                // Writing runs on its own thread because a pipe write blocks once the buffer
                // fills, until the receiver reads. Closing the write end gives the reader end of
                // stream.
                thread {
                    runCatching {
                        ParcelFileDescriptor.AutoCloseOutputStream(
                                writeFD
                        ).use {
                            it.write(bytes)
                        }
                    }.let {
                        clearPipes()
                    }
                }

                return result
            }
        } finally {
            // The parcel is recycled on every path, including the early return with the pipe.
            parcel.recycle()
        }
        return original
    }

    fun receiveLargeBundle(original: Bundle?): Bundle? {
        if (original == null) {
            return null
        }

        // A Bundle without the pipe key was small enough to travel inline and is passed through as
        // is.
        if (!original.containsKey(KEY_READ)) {
            return original
        }

        try {
            val parcel = Parcel.obtain()

            try {
                original.classLoader = LargeBundleHandler::class.java.classLoader

                val fdRead = original.getParcelableCompat<ParcelFileDescriptor>(KEY_READ, ParcelFileDescriptor::class.java)

                val bytes =
                        ParcelFileDescriptor.AutoCloseInputStream(
                                fdRead
                        ).use {
                            it.readBytes()
                        }
                parcel.unmarshall(bytes, 0, bytes.size)
                parcel.setDataPosition(0)
                return parcel.readBundle(LargeBundleHandler::class.java.classLoader)
            } catch (ex: Exception) {
                LOGGER.error(ex)
            } finally {
                parcel.recycle()
            }
        } catch (ex: Exception) {
            LOGGER.error(ex)
        }
        return original
    }

    companion object {
        private val LOGGER = Logger.create("LargeBundleHandler")
        private const val KEY_READ = "large:in"
        private const val MIN_LENGTH_FOR_LARGE = 1024 * 100
    }
}
