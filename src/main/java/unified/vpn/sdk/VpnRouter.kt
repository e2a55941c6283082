/*
 * Declared fun interface, so a Kotlin lambda can serve as the router.
 */
package unified.vpn.sdk

import java.net.Socket

/**
 * Handed in by the VPN service: keeps a socket out of the tunnel.
 */
fun interface VpnRouter {
    fun bypassSocket(socket: Socket): Boolean
}
