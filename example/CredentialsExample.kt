package example

import bolts.CancellationTokenSource
import com.anchorfree.bolts.Task
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.CredentialsProvider
import unified.vpn.sdk.AppPolicy
import unified.vpn.sdk.ConnectionAttemptId
import unified.vpn.sdk.DefaultCaptivePortalChecker
import unified.vpn.sdk.ServiceCredentials
import unified.vpn.sdk.ServiceCredentialsContract
import unified.vpn.sdk.VpnCredentialsRequest
import unified.vpn.sdk.VpnRouter
import unified.vpn.sdk.VpnSessionRequest
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * Plays the VPN service that embeds the library, with the app's provider stand-in registered and a
 * loopback server in place of the public captive-portal address. Run: mvn -q test -Dtest=CredentialsExample
 */
@RunWith(RobolectricTestRunner::class)
class CredentialsExample {

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(
            CredentialsProvider::class.java,
            ServiceCredentialsContract.getContentProviderUri(context).authority
        )
        // Port 0 lets the system choose a free port, which the checker's URL reads back from
        // server.address.port.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // A 204 with no body (length -1) is what the checker treats as an open network.
        server.createContext("/generate_204") { it.sendResponseHeaders(204, -1); it.close() }
        server.start()
        var bypassed = 0
        val credentials = ServiceCredentials(
            context,
            Gson(),
            VpnRouter { bypassed++; true },
            DefaultCaptivePortalChecker("http://127.0.0.1:${server.address.port}/generate_204")
        )
        val session = VpnSessionRequest(
            "de", "manual", AppPolicy("bypass", listOf("org.example.browser")),
            true, false, mapOf("device" to "phone"), emptyMap()
        )
        fun request(id: String, start: VpnSessionRequest = session) =
            VpnCredentialsRequest.create(ConnectionAttemptId(id), start)

        credentials.storeStartArguments(session)
        println("loadStartArguments: ${credentials.loadStartArguments()}")
        println("loadStartArgumentsTask: ${credentials.loadStartArgumentsTask().outcome()}")
        val fresh = credentials.loadCredentials(request("attempt-1"), false, null)
        println("loadCredentials fresh (attempt-1): ${fresh.outcome()}")
        // Reading from cache returns the answer kept for de, so it still shows caid=attempt-1.
        println("loadCredentials from cache (attempt-2): ${credentials.loadCredentials(request("attempt-2"), true, null).outcome()}")
        credentials.requestPreloadCredentialsAfterSuccessfulConnect(fresh, request("attempt-3"))
        Thread.sleep(1_000) // the preload runs in the background
        println("preloaded attempt-3, from cache (attempt-4): ${credentials.loadCredentials(request("attempt-4"), true, null).outcome()}")
        println("getReportingParams (attempt-5): ${runBlocking { credentials.getReportingParams(request("attempt-5")) }}")
        // This empties the provider's kept answers, so attempt-6 gets a freshly built config.
        credentials.cancelLoad()
        println("cancelLoad, from cache (attempt-6): ${credentials.loadCredentials(request("attempt-6"), true, null).outcome()}")
        val portal = credentials.checkCaptivePortal(CancellationTokenSource().token).outcome()
        println("checkCaptivePortal: $portal; sockets bypassed: $bypassed")
        val empty = request("attempt-7", session.copy(virtualLocation = ""))
        println("loadCredentials with no location: ${credentials.loadCredentials(empty, false, null).outcome()}")
        server.stop(0)
    }

    /**
     * Reports a fault, a cancellation, the result's text, or succeeded when the result is null.
     */
    private fun <T> Task<T>.outcome(): String {
        waitForCompletion()
        return when {
            isFaulted -> "failed with $error"
            isCancelled -> "cancelled"
            else -> "${result ?: "succeeded"}"
        }
    }
}
