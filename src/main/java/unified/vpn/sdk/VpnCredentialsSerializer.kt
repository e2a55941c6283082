package unified.vpn.sdk

import android.os.Bundle
import com.google.gson.Gson

class VpnCredentialsSerializer constructor(
    private val gson: Gson
) {

    /**
     * Null content yields null without calling Gson.
     */
    private fun <T> safeGsonRead(content: String?, type: Class<T>): T? {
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

    fun responseToBundle(request: CredentialsResponse?): Bundle {
        return Bundle().apply {
            // A null response leaves the payload key absent, which responseFromBundle reads back
            // as null.
            if (request != null) {
                putString(
                    EXTRA_PARAM, gson.toJson(request)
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
        request: Bundle
    ): CredentialsResponse? {
        // An exception entry takes precedence: it is rethrown even when a payload is also present.
        // A stored value that cannot be read back as a Throwable becomes a NullPointerException.
        if (request.containsKey(EXTRA_EXCEPTION)) {
            throw getSerializableCompat<Throwable>(request, EXTRA_EXCEPTION, Throwable::class.java)
                ?: throw NullPointerException()
        } else {
            return safeGsonRead(request.getString(EXTRA_PARAM), CredentialsResponse::class.java)
        }
    }

    fun sessionToString(request: VpnSessionRequest): String {
        return gson.toJson(request)
    }

    /**
     * Unlike the other readers, parse failures are not caught here and reach the caller.
     */
    fun credentialsFromBundle(request: Bundle): VpnCredentialsRequest {
        return gson.fromJson(
            request.getString(EXTRA_PARAM),
            VpnCredentialsRequest::class.java
        )
    }

    fun sessionFromBundle(request: Bundle): VpnSessionRequest? {
        return safeGsonRead(request.getString(EXTRA_PARAM), VpnSessionRequest::class.java)
    }

    fun sessionFromString(request: String): VpnSessionRequest? {
        return safeGsonRead(request, VpnSessionRequest::class.java)
    }

    companion object {
        const val EXTRA_PARAM = "param"
        const val EXTRA_EXCEPTION = "exception"
    }
}
