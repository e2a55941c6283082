/*
 * Checks VpnCredentialsSerializer and VpnSessionRequest.update through round trips. A credentials
 * request built with an attempt id comes back with that id, and with caid added to its extras.
 * update merges extras and leaves the receiver unchanged, and an exception entry in a bundle beats
 * a response payload. Unreadable JSON gives null for responses and sessions but throws for
 * requests.
 */
package unified.vpn.sdk

import android.os.Bundle
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VpnCredentialsSerializerTest {

    private val serializer = VpnCredentialsSerializer(Gson())
    private val session = VpnSessionRequest("de", "manual", AppPolicy("bypass", emptyList()), false, true, mapOf("a" to "1"), emptyMap())

    @Test
    fun buildsCredentialsRequestWithAttemptId() {
        val request = VpnCredentialsRequest.create(ConnectionAttemptId("a1"), session)
        val read = serializer.credentialsFromBundle(serializer.credentialsToBundle(request))
        assertEquals(ConnectionAttemptId("a1"), read.connectionAttemptId)
        // create keeps the session's extras and adds caid set to the attempt id: {a=1} becomes
        // {a=1, caid=a1}.
        assertEquals(mapOf("a" to "1", "caid" to "a1"), read.sessionRequest.extras)
        assertEquals(session, serializer.sessionFromString(serializer.sessionToString(session)))
    }

    @Test
    fun updateOverwritesAddedExtrasAndKeepsReceiver() {
        // Added extras overwrite existing keys: a=1 plus {a=2, b=3} gives {a=2, b=3}, while reason
        // keeps its old value.
        val updated = session.update(addExtras = mapOf("a" to "2", "b" to "3"))
        assertEquals(mapOf("a" to "2", "b" to "3"), updated.extras)
        assertEquals("manual", updated.reason)
        assertEquals(session, session.update())
        // update left the original's extras as they were.
        assertEquals(mapOf("a" to "1"), session.extras)
        assertEquals("reconnect", session.update(reason = "reconnect").reason)
    }

    @Test
    fun exceptionEntryWinsOverPayload() {
        val bundle = serializer.exceptionToBundle(VpnException("refused"))
        // Both the exception and a valid response now sit in one bundle; reading it must throw the
        // exception.
        bundle.putAll(serializer.responseToBundle(CredentialsResponse("c")))
        val thrown = assertThrows(VpnException::class.java) { serializer.responseFromBundle(bundle) }
        assertEquals("refused", thrown.message)
        assertEquals(CredentialsResponse("c"), serializer.responseFromBundle(serializer.responseToBundle(CredentialsResponse("c"))))
    }

    @Test
    fun unreadableJson() {
        // Puts unparseable text under the payload key that responses are read from.
        val bundle = Bundle().apply { putString(VpnCredentialsSerializer.EXTRA_PARAM, "{not json") }
        assertNull(serializer.responseFromBundle(bundle))
        assertNull(serializer.sessionFromString("{not json"))
        // Requests surface the Gson parse error instead of null.
        assertThrows(JsonSyntaxException::class.java) { serializer.credentialsFromBundle(bundle) }
    }
}
