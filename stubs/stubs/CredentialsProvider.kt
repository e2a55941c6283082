// Stand-in for the app's credentials ContentProvider, which the library only calls. Compiled with the
// tests and the example; it computes each answer from what it was sent and keeps its state in memory.
package stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import com.google.gson.Gson
import unified.vpn.sdk.CredentialsResponse
import unified.vpn.sdk.LargeBundleHandler
import unified.vpn.sdk.ServiceCredentialsContract
import unified.vpn.sdk.VpnCredentialsRequest
import unified.vpn.sdk.VpnCredentialsSerializer
import unified.vpn.sdk.VpnException
import unified.vpn.sdk.VpnSessionRequest

class CredentialsProvider : ContentProvider() {

    private val serializer = VpnCredentialsSerializer(Gson())
    private val largeBundleHandler = LargeBundleHandler()
    private var startArguments: VpnSessionRequest? = null
    private val kept = mutableMapOf<String, CredentialsResponse>()

    @Synchronized
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        val input = largeBundleHandler.receiveLargeBundle(extras) ?: Bundle.EMPTY
        val output = when (method) {
            ServiceCredentialsContract.STORE_START_PARAMS -> Bundle().also {
                startArguments = serializer.sessionFromBundle(input)
            }
            ServiceCredentialsContract.LOAD_START_PARAMS ->
                startArguments?.let(serializer::sessionToBundle) ?: Bundle()
            ServiceCredentialsContract.CANCEL_CREDENTIALS -> Bundle().also { kept.clear() }
            else -> answer(method, serializer.credentialsFromBundle(input))
        }
        return largeBundleHandler.sendLargeBundle(output)
    }

    private fun answer(method: String, request: VpnCredentialsRequest): Bundle {
        val session = request.sessionRequest
        val location = session.virtualLocation
        if (location.isEmpty()) {
            return serializer.exceptionToBundle(VpnException("no virtual location in the request"))
        }
        val caid = session.extras["caid"].orEmpty()
        val built = CredentialsResponse("location=$location; caid=$caid; reason=${session.reason}")
        return when (method) {
            ServiceCredentialsContract.GET_REPORTING_PARAMS -> Bundle().apply {
                putString("caid", caid)
                putString("virtual_location", location)
            }
            ServiceCredentialsContract.GET_CREDENTIALS -> serializer.responseToBundle(kept[location] ?: built)
            else -> serializer.responseToBundle(built.also { kept[location] = it })
        }
    }

    override fun onCreate(): Boolean = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0
}
