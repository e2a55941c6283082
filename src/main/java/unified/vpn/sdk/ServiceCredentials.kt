/*
 * Gives one entry point to credential work. Loading, cancelling and preloading credentials,
 * reporting parameters and stored start arguments are all delegated to one
 * CredentialsSourceAdapter. These calls are wrapped in bolts Tasks on the background executor or
 * run in an IO coroutine. Captive portal checks run on an IO coroutine scope and report through a
 * callback that completes a Task.
 */
package unified.vpn.sdk

import android.content.Context
import com.anchorfree.bolts.CancellationToken
import com.anchorfree.bolts.Task
import com.anchorfree.bolts.TaskCompletionSource
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ServiceCredentials(
    private val context: Context,
    gson: Gson,
    private val vpnRouter: VpnRouter,
    private val captivePortalChecker: CaptivePortalChecker = DefaultCaptivePortalChecker()
) {

    private val credentialsSourceAdapter = CredentialsSourceAdapter(context, VpnCredentialsSerializer(gson), LargeBundleHandler())
    /**
     * This scope is never cancelled in this class, so launched checks are not tied to any caller's
     * lifetime.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    fun checkCaptivePortal(token: CancellationToken): Task<Void> {
        val tcs = TaskCompletionSource<Void>()
        // Cancellation, completion and error all use trySet, so whichever arrives first decides
        // the Task and later ones are ignored.
        token.register { tcs.trySetCancelled() }
        // If launching the coroutine throws, the caller gets an already finished Task with a null
        // result instead of an error.
        return runCatching {
            scope.launch {
                captivePortalChecker.checkCaptivePortal(
                    context,
                    vpnRouter,
                    object : CompletableCallback {
                        override fun complete() {
                            tcs.trySetResult(null)
                        }

                        override fun error(e: VpnException) {
                            tcs.trySetError(e)
                        }
                    }
                )
            }
            tcs.task
        }.getOrDefault(Task.forResult(null))
    }

    fun cancelLoad() {
        credentialsSourceAdapter.cancelLoad()
    }

    fun loadCredentials(
        vpnCredentialsRequest: VpnCredentialsRequest,
        fromCache: Boolean,
        cancellationToken: CancellationToken?
    ): Task<CredentialsResponse> {
        // The blocking adapter call runs on Task.BACKGROUND_EXECUTOR, so callers get a Task
        // instead of waiting.
        return Task.call<CredentialsResponse>({
            credentialsSourceAdapter.loadCredentials(vpnCredentialsRequest, fromCache)
        }, Task.BACKGROUND_EXECUTOR, cancellationToken)
    }

    fun requestPreloadCredentialsAfterSuccessfulConnect(
        startVpnTask: Task<CredentialsResponse>,
        vpnCredentialsRequest: VpnCredentialsRequest
    ): Task<CredentialsResponse> {
        // The preload starts in the background once startVpnTask succeeds; startVpnTask is
        // returned unchanged.
        startVpnTask.onSuccess({ credentialsSourceAdapter.preloadCredentials(vpnCredentialsRequest) }, Task.BACKGROUND_EXECUTOR)
        return startVpnTask
    }

    suspend fun getReportingParams(credentialsRequest: VpnCredentialsRequest): Map<String, String> =
        withContext(Dispatchers.IO) {
            credentialsSourceAdapter.getReportingParams(credentialsRequest)
        }

    fun loadStartArguments(): VpnSessionRequest? {
        return credentialsSourceAdapter.loadStartArguments()
    }

    fun storeStartArguments(vpnStartArguments: VpnSessionRequest?) {
        // A null argument is ignored, and nothing already stored is touched.
        vpnStartArguments?.let(credentialsSourceAdapter::storeStartArguments)
    }

    fun loadStartArgumentsTask(): Task<VpnSessionRequest> {
        // A null from loadStartArguments becomes the Task's result.
        return Task.callInBackground { loadStartArguments() }
    }


}
