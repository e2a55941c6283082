/*
 * Credentials answer: a config string, stored by Gson under config.
 */
package unified.vpn.sdk

import com.google.gson.annotations.SerializedName

data class CredentialsResponse(
    @SerializedName("config")
    val config: String
)
