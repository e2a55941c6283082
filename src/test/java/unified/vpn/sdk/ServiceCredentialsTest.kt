package unified.vpn.sdk

import bolts.CancellationTokenSource
import com.anchorfree.bolts.Task
import com.anchorfree.bolts.TaskCompletionSource
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.CredentialsProvider
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class ServiceCredentialsTest {

    private val context = RuntimeEnvironment.getApplication()
    private val session = VpnSessionRequest("de", "manual", AppPolicy("bypass", listOf("a.b")), true, false, emptyMap(), emptyMap())
    /**
     * Counted by the router lambda; JUnit makes a new instance per test, so each test starts at
     * zero.
     */
    private var bypassed = 0

    private fun credentials(withProvider: Boolean = true, portalUrl: String = "http://127.0.0.1:1/"): ServiceCredentials {
        if (withProvider) {
            Robolectric.setupContentProvider(CredentialsProvider::class.java, ServiceCredentialsContract.getContentProviderUri(context).authority)
        }
        return ServiceCredentials(context, Gson(), { bypassed++; true }, DefaultCaptivePortalChecker(portalUrl))
    }

    private fun request(id: String, start: VpnSessionRequest = session) = VpnCredentialsRequest.create(ConnectionAttemptId(id), start)

    private fun <T> Task<T>.done(): Task<T> = apply { waitForCompletion() }

    private fun ServiceCredentials.config(id: String, fromCache: Boolean) = loadCredentials(request(id), fromCache, null).done().result.config

    @Test
    fun loadsCredentialsFreshAndFromCache() {
        val credentials = credentials()
        assertEquals("location=de; caid=a1; reason=manual", credentials.config("a1", false))
        assertEquals("location=de; caid=a1; reason=manual", credentials.config("a2", true))
    }

    @Test
    fun storesAndLoadsStartArguments() {
        val credentials = credentials()
        credentials.storeStartArguments(session)
        // The loads below still expect the session, so storing null must not replace it.
        credentials.storeStartArguments(null)
        assertEquals(session, credentials.loadStartArguments())
        assertEquals(session, credentials.loadStartArgumentsTask().done().result)
    }

    @Test
    fun preloadsAfterConnectAndCancels() {
        val credentials = credentials()
        val failed = Task.forError<CredentialsResponse>(VpnException("no connect"))
        assertSame(failed, credentials.requestPreloadCredentialsAfterSuccessfulConnect(failed, request("a2")))
        val connect = TaskCompletionSource<CredentialsResponse>()
        // A pending connect task is also returned as is; the a3 preload must wait for it to
        // succeed.
        assertSame(connect.task, credentials.requestPreloadCredentialsAfterSuccessfulConnect(connect.task, request("a3")))
        // Nothing is kept yet, so the cached lookup builds a fresh answer with caid a4.
        assertEquals("location=de; caid=a4; reason=manual", credentials.config("a4", true))
        connect.setResult(CredentialsResponse("started"))
        val deadline = System.currentTimeMillis() + 5_000
        // The preload runs in the background: poll for up to five seconds until the cached config
        // stops naming a4.
        while (credentials.config("a4", true).contains("a4") && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertEquals("location=de; caid=a3; reason=manual", credentials.config("a4", true))
        credentials.cancelLoad()
        // cancelLoad emptied the kept answers, so the cached lookup builds a new one for a5.
        assertEquals("location=de; caid=a5; reason=manual", credentials.config("a5", true))
    }

    @Test
    fun readsReportingParams() {
        val params = runBlocking { credentials().getReportingParams(request("a6")) }
        assertEquals(mapOf("caid" to "a6", "virtual_location" to "de"), params)
    }

    @Test
    fun providerVpnExceptionReachesCallerUnchanged() {
        val error = credentials().loadCredentials(request("a7", session.copy(virtualLocation = "")), false, null).done().error
        // The exact class is compared, so the provider's VpnException must arrive unwrapped rather
        // than inside a CredentialsLoadException.
        assertEquals(VpnException::class.java, error.javaClass)
        assertEquals("no virtual location in the request", error.message)
    }

    @Test
    fun failsWithoutProvider() {
        val credentials = credentials(withProvider = false)
        val error = credentials.loadCredentials(request("a8"), false, null).done().error
        // With no provider registered the call yields null, reported as a CredentialsLoadException
        // naming the load_credentials action; the reads below fall back to null and an empty map.
        assertTrue(error is CredentialsLoadException && error.message!!.contains("received action load_credentials returns null"))
        assertNull(credentials.loadStartArguments())
        assertEquals(emptyMap<String, String>(), runBlocking { credentials.getReportingParams(request("a8")) })
    }

    @Test
    fun checksCaptivePortal() {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/generate_204") { it.sendResponseHeaders(204, -1); it.close() }
        // Redirects to the 204 page; the checker follows no redirects, so it sees the 302.
        server.createContext("/portal") { it.responseHeaders.add("Location", "/generate_204"); it.sendResponseHeaders(302, -1); it.close() }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        try {
            val open = credentials(portalUrl = "$base/generate_204").checkCaptivePortal(CancellationTokenSource().token).done()
            assertTrue(open.isCompleted && !open.isFaulted && !open.isCancelled)
            // The single request's socket went through the router once.
            assertEquals(1, bypassed)
            val portal = credentials(portalUrl = "$base/portal").checkCaptivePortal(CancellationTokenSource().token).done()
            assertTrue(portal.error is VpnException && portal.error.message!!.contains("302"))
            val cancelled = CancellationTokenSource().apply { cancel() }.token
            assertTrue(credentials(portalUrl = "$base/generate_204").checkCaptivePortal(cancelled).done().isCancelled)
        } finally {
            server.stop(0)
        }
    }
}
