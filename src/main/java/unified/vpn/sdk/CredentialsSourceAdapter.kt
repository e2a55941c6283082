/*
 * Forwards VPN session and credentials requests to a content provider and returns its replies.
 * Each public method serializes its input into a Bundle with VpnCredentialsSerializer and calls
 * exchangeBundle with an action name; exchangeBundle sends the Bundle through the shared
 * ContentProviderWrapper, with LargeBundleHandler applied in both directions. Failures come back
 * as a Result. loadCredentials rethrows them, the load and reporting calls fall back to null or an
 * empty map, and the store, cancel and preload calls ignore the outcome.
 */
package unified.vpn.sdk

import android.content.Context
import android.os.Bundle
import java.util.Locale
import kotlinx.coroutines.TimeoutCancellationException

/**
 * Given to the wrapper and also written into the loadCredentials timeout message, so the reported
 * value matches the one in use.
 */
private const val TIMEOUT_MS = 60_000L
class CredentialsSourceAdapter(
    private val context: Context,
    private val vpnCredentialsSerializer: VpnCredentialsSerializer,
    private val largeBundleHandler: LargeBundleHandler
) {

    private val wrapper = ContentProviderWrapper(context, TIMEOUT_MS)

    /**
     * runCatching turns every throwable, including the CredentialsLoadException raised here and a
     * TimeoutCancellationException, into a failed Result, and leaves each caller to decide whether
     * to surface it.
     */
    private fun exchangeBundle(input: Bundle, action: String): Result<Bundle> {
        return runCatching {
            // The input passes through sendLargeBundle before the provider call, and the reply
            // through receiveLargeBundle after it.
            // A null reply becomes a CredentialsLoadException; for example, action
            // "load_credentials" gives "received action load_credentials returns null".
            val retBundle = wrapper.call(
                ServiceCredentialsContract.getContentProviderUri(context),
                action,
                null,
                largeBundleHandler.sendLargeBundle(input)
            ) ?: throw CredentialsLoadException(
                NullPointerException(
                    String.format(Locale.ENGLISH, NULL_POINTER_RECEIVED, action)
                )
            )
            // This expression becomes the success value. A null from receiveLargeBundle makes the
            // Result fail instead.
            largeBundleHandler.receiveLargeBundle(retBundle) ?: throw CredentialsLoadException(
                NullPointerException(
                    NULL_POINTER_RECEIVE_LARGE
                )
            )
        }
    }

    fun storeStartArguments(vpnStartArguments: VpnSessionRequest) {
        exchangeBundle(
            vpnCredentialsSerializer.sessionToBundle(vpnStartArguments),
            ServiceCredentialsContract.STORE_START_PARAMS
        )
    }

    /**
     * A failed exchange yields null, so callers cannot tell a missing session from a provider
     * error.
     */
    fun loadStartArguments(): VpnSessionRequest? {
        return exchangeBundle(
            Bundle.EMPTY,
            ServiceCredentialsContract.LOAD_START_PARAMS
        ).getOrNull()
            ?.let { vpnCredentialsSerializer.sessionFromBundle(it) }
    }

    fun cancelLoad() {
        exchangeBundle(
            Bundle.EMPTY,
            ServiceCredentialsContract.CANCEL_CREDENTIALS
        )
    }

    @Throws(VpnException::class)
    fun loadCredentials(vpnCredentialsRequest: VpnCredentialsRequest, fromCache: Boolean): CredentialsResponse {
        val requestPayload = vpnCredentialsSerializer.credentialsToBundle(vpnCredentialsRequest)
        // The action chosen here also appears in the timeout diagnostic. For example, fromCache =
        // false reports the LOAD_CREDENTIALS value.
        val action = if (fromCache) {
            ServiceCredentialsContract.GET_CREDENTIALS
        } else {
            ServiceCredentialsContract.LOAD_CREDENTIALS
        }
        // mapCatching keeps a null parse inside the Result, so the same fold handles it. The fold
        // returns the response on success and throws on every failure.
        return exchangeBundle(
            input = requestPayload,
            action = action
        ).mapCatching { bundle ->
            vpnCredentialsSerializer.responseFromBundle(bundle)
                ?: throw CredentialsLoadException(NullPointerException(NULL_POINTER_RESPONSE))
        }.fold(
            { it },
            { throwable ->
                when(throwable) {
                    // Preserve the original VpnException so callers receive its error code.
                    is VpnException -> throw throwable
                    // Wrap timeouts with a structured diagnostic message.
                    is TimeoutCancellationException -> throw CredentialsLoadException(
                        throwable,
                        "credentials_source_timeout; action=$action; timeoutMs=$TIMEOUT_MS; attemptId=${vpnCredentialsRequest.connectionAttemptId}"
                    )
                    // For all other failures, convert to CredentialsLoadException.
                    else -> throw CredentialsLoadException(throwable)
                }
            }
        )
    }

    fun preloadCredentials(vpnCredentialsRequest: VpnCredentialsRequest) {
        exchangeBundle(
            vpnCredentialsSerializer.credentialsToBundle(vpnCredentialsRequest),
            ServiceCredentialsContract.PRELOAD_CREDENTIALS
        )
    }

    /**
     * Any failure gives an empty map rather than an exception.
     */
    fun getReportingParams(credentialsRequest: VpnCredentialsRequest): Map<String, String> {
        return exchangeBundle(
            vpnCredentialsSerializer.credentialsToBundle(credentialsRequest),
            ServiceCredentialsContract.GET_REPORTING_PARAMS
        ).getOrNull()?.toMap() ?: emptyMap()
    }

    /**
     * NULL_POINTER_RECEIVED takes the action name through its %s placeholder. The other two
     * messages are fixed.
     */
    companion object {
        const val NULL_POINTER_RECEIVED = "received action %s returns null"
        const val NULL_POINTER_RECEIVE_LARGE = "receiveLargeBundle returns null"
        const val NULL_POINTER_RESPONSE = "responseFromBundle returns null"
    }
}
