/*
 * Pairs a connection attempt id with its session request, which Gson serializes under the names
 * attempt-id and session.
 */
package unified.vpn.sdk

import com.google.gson.annotations.SerializedName

class VpnCredentialsRequest private constructor(

    @SerializedName("attempt-id")
    val connectionAttemptId: ConnectionAttemptId,

    @SerializedName("session")
    val sessionRequest: VpnSessionRequest
) {

    companion object {
        /**
         * Also tags the session with a caid extra holding the attempt id.
         */
        fun create(attemptId: ConnectionAttemptId, sessionRequest: VpnSessionRequest): VpnCredentialsRequest {
            return VpnCredentialsRequest(
                attemptId, sessionRequest.update(addExtras = mapOf("caid" to attemptId.id))
            )
        }
    }
}
