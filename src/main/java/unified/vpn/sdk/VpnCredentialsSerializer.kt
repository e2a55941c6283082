/*
 * Converts VPN credential and session requests, credential responses and errors to and from
 * Android Bundles, storing Gson JSON under EXTRA_PARAM or a serializable Throwable under
 * EXTRA_EXCEPTION. On the reading side, responseFromBundle checks for an exception first and
 * rethrows it, and otherwise parses the JSON. Readers built on safeGsonRead return null for a
 * missing or unparsable string.
 */
package unified.vpn.sdk

import android.os.Bundle
import com.google.gson.Gson

class VpnCredentialsSerializer(
    private val gson: Gson
) {

    private fun <T> safeGsonRead(content: String?, type: Class<T>): T? {
        // A null string returns at once, so Gson is only called with actual content.
        if (content == null) {
            return null
        }
        return try {
            gson.fromJson(content, type)
        } catch (e: Throwable) {
            // Parse failures are ignored and reported as a missing value.
            null
        }
    }

    fun credentialsToBundle(request: VpnCredentialsRequest): Bundle {
        return Bundle().apply {
            putString(EXTRA_PARAM, gson.toJson(request))
        }
    }

    fun sessionToBundle(request: VpnSessionRequest): Bundle {
        return Bundle().apply {
            putString(EXTRA_PARAM, gson.toJson(request))
        }
    }

    /**
     * A null response gives an empty Bundle, which responseFromBundle reads back as null.
     */
    fun responseToBundle(response: CredentialsResponse?): Bundle {
        return Bundle().apply {
            if (response != null) {
                putString(
                    EXTRA_PARAM, gson.toJson(response)
                )
            }
        }
    }

    fun exceptionToBundle(throwable: Throwable): Bundle {
        return Bundle().apply {
            putSerializable(EXTRA_EXCEPTION, throwable)
        }
    }

    fun responseFromBundle(
        bundle: Bundle
    ): CredentialsResponse? {
        // The exception key wins, so a Bundle holding both keys is treated as a failure.
        if (bundle.containsKey(EXTRA_EXCEPTION)) {
            // If the stored value can't be read back, a NullPointerException is thrown instead, so
            // this branch never returns normally.
            throw getSerializableCompat<Throwable>(bundle, EXTRA_EXCEPTION, Throwable::class.java)
                ?: throw NullPointerException()
        } else {
            return safeGsonRead(bundle.getString(EXTRA_PARAM), CredentialsResponse::class.java)
        }
    }

    fun sessionToString(request: VpnSessionRequest): String {
        return gson.toJson(request)
    }

    fun credentialsFromBundle(bundle: Bundle): VpnCredentialsRequest {
        // Unlike the other readers, this calls Gson directly, so malformed JSON propagates Gson's
        // exception.
        return gson.fromJson(
            bundle.getString(EXTRA_PARAM),
            VpnCredentialsRequest::class.java
        )
    }

    fun sessionFromBundle(bundle: Bundle): VpnSessionRequest? {
        return safeGsonRead(bundle.getString(EXTRA_PARAM), VpnSessionRequest::class.java)
    }

    fun sessionFromString(json: String): VpnSessionRequest? {
        return safeGsonRead(json, VpnSessionRequest::class.java)
    }

    companion object {
        const val EXTRA_PARAM = "param"
        const val EXTRA_EXCEPTION = "exception"
    }
}
