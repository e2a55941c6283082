/*
 * Checks connectivity, reporting the outcome through a CompletableCallback.
 */
package unified.vpn.sdk

import android.content.Context

interface CaptivePortalChecker {
    fun checkCaptivePortal(context: Context, vpnRouter: VpnRouter, callback: CompletableCallback)
}
