/*
 * Receives an outcome: complete on success, or error with a VpnException.
 */
package unified.vpn.sdk

interface CompletableCallback {
    fun complete()

    fun error(e: VpnException)
}
