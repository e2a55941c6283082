/*
 * Holds one VPN session's settings, serialized by Gson under the hyphenated names. The class is
 * immutable, and update returns an adjusted copy.
 */
package unified.vpn.sdk

import com.google.gson.annotations.SerializedName

data class VpnSessionRequest(
    @SerializedName("virtual-location")
    val virtualLocation: String,
    @SerializedName("reason")
    val reason: String,
    @SerializedName("app-policy")
    val appPolicy: AppPolicy,
    @SerializedName("kill-switch-enabled")
    val killSwitchEnabled: Boolean,
    @SerializedName("captive-portal-block-bypass")
    val captivePortalBlockBypass: Boolean,
    @SerializedName("extras")
    val extras: Map<String, String>,
    @SerializedName("analytics-extras")
    val analyticsExtras: Map<String, String>
) {

    /**
     * A null reason keeps the current one. addExtras entries are merged over the existing extras,
     * with new values winning on duplicate keys. For example, {a=1} plus {a=2,b=3} gives
     * {a=2,b=3}.
     */
    fun update(
        reason: String? = null,
        addExtras: Map<String, String>? = null
    ): VpnSessionRequest {
        // Building a new map leaves this request's extras untouched, while copy carries the other
        // fields over unchanged.
        val newExtras = extras.toMutableMap().apply {
            if (addExtras != null) {
                putAll(addExtras)
            }
        }
        return this.copy(
            reason = reason ?: this.reason,
            extras = newExtras,
        )
    }
}
