/*
 * Makes one blocking HTTP GET with OkHttp and maps the outcome onto the callback: status 204
 * completes, and any other status or an IOException gives a VpnException. Redirects, plain or TLS,
 * are not followed, so a portal's 302 is judged itself instead of the page it points to. The
 * private SocketFactory routes every overload through one path that hands the new socket to the
 * VpnRouter before binding or connecting.
 */
package unified.vpn.sdk

import android.content.Context
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.SocketFactory

/**
 * Asks for a page that answers 204 on an open network; any other answer means a captive portal.
 * Every socket is passed to the VpnRouter first, so the check goes around the tunnel.
 */
class DefaultCaptivePortalChecker(
    private val url: String = "http://connectivitycheck.gstatic.com/generate_204"
) : CaptivePortalChecker {

    override fun checkCaptivePortal(context: Context, vpnRouter: VpnRouter, callback: CompletableCallback) {
        val client = OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .socketFactory(BypassSocketFactory(vpnRouter))
            .build()
        try {
            // use closes the response on both branches, even if the callback throws.
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (response.code == HTTP_NO_CONTENT) {
                    callback.complete()
                } else {
                    // Example: a portal replying 302 gives "captive portal detected: HTTP 302
                    // from" followed by the URL.
                    callback.error(VpnException("captive portal detected: HTTP ${response.code} from $url"))
                }
            }
        } catch (e: IOException) {
            // Only IOException is turned into a callback error; other exceptions leave this
            // method.
            callback.error(VpnException(e))
        }
    }

    private class BypassSocketFactory(private val vpnRouter: VpnRouter) : SocketFactory() {

        override fun createSocket(): Socket = Socket().also { vpnRouter.bypassSocket(it) }

        override fun createSocket(host: String, port: Int): Socket =
            createSocket(InetSocketAddress(host, port), null)

        override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
            createSocket(InetSocketAddress(host, port), InetSocketAddress(localHost, localPort))

        override fun createSocket(host: InetAddress, port: Int): Socket =
            createSocket(InetSocketAddress(host, port), null)

        override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
            createSocket(InetSocketAddress(address, port), InetSocketAddress(localAddress, localPort))

        private fun createSocket(remote: InetSocketAddress, local: InetSocketAddress?): Socket =
            createSocket().apply {
                local?.let { bind(it) }
                connect(remote)
            }
    }

    companion object {
        private const val HTTP_NO_CONTENT = 204
    }
}
