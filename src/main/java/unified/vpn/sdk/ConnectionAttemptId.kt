/*
 * Holds one connection attempt's id, serialized by Gson as id.
 */
package unified.vpn.sdk

import com.google.gson.annotations.SerializedName

data class ConnectionAttemptId(
    @SerializedName("id")
    val id: String
)
