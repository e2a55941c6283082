/*
 * Gson data holding a policy mode and its list of apps.
 */
package unified.vpn.sdk

import com.google.gson.annotations.SerializedName

data class AppPolicy(
    @SerializedName("mode")
    val mode: String,
    @SerializedName("apps")
    val apps: List<String>
)
