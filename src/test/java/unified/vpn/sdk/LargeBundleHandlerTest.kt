/*
 * Checks LargeBundleHandler in both directions. A 200,000-byte array leaves the sent bundle and is
 * read back intact once the writer finishes. A small bundle passes through as the same object, an
 * empty one becomes Bundle.EMPTY, and null stays null.
 */
package unified.vpn.sdk

import android.os.Bundle
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LargeBundleHandlerTest {

    private val handler = LargeBundleHandler()

    @Test
    fun passesLargeBundleThroughPipe() {
        val bytes = ByteArray(200_000) { it.toByte() }
        val sent = handler.sendLargeBundle(Bundle().apply { putByteArray("data", bytes) })
        // The large array must not travel inline in the returned bundle.
        assertFalse(sent.containsKey("data"))
        // Robolectric's pipe is a file: let the writer thread finish before reading.
        Thread.sleep(1000)
        assertArrayEquals(bytes, handler.receiveLargeBundle(sent)!!.getByteArray("data"))
    }

    @Test
    fun keepsSmallAndEmptyBundlesInline() {
        val small = Bundle().apply { putString("param", "x") }
        assertSame(small, handler.sendLargeBundle(small))
        assertSame(small, handler.receiveLargeBundle(small))
        assertSame(Bundle.EMPTY, handler.sendLargeBundle(Bundle()))
        assertNull(handler.receiveLargeBundle(null))
    }
}
