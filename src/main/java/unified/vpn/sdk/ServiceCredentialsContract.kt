/*
 * Defines the string keys for credential operations and extras, and builds the content URI through
 * which credentials are reached.
 */
package unified.vpn.sdk

import android.content.ContentResolver
import android.content.Context
import android.net.Uri

object ServiceCredentialsContract {

    const val CANCEL_CREDENTIALS: String = "cancel_credentials"

    const val LOAD_CREDENTIALS: String = "load_credentials"

    const val GET_CREDENTIALS: String = "get_credentials"

    const val PRELOAD_CREDENTIALS: String = "preload_credentials"

    const val STORE_START_PARAMS: String = "store_start_params"

    const val LOAD_START_PARAMS: String = "load_start_params"

    const val GET_REPORTING_PARAMS: String = "reporting_params"

    const val IS_RECONNECTING_PARAM: String = "extra_fast_start"

    const val EXTRA_UPDATE_RULES: String = "extra:update_rules"

    const val EXTRA_FALLBACK_START: String = "extra:fallback_start"

    @JvmStatic
    fun getContentProviderUri(
        context: Context
    ): Uri = Uri.Builder()
        .scheme(ContentResolver.SCHEME_CONTENT)
        .authority(context.packageName + ".credentials")
        .path("credentials")
        .build()
}
