/*
 * SDK base exception; the cause-only constructor takes cause.toString() as its message.
 */
package unified.vpn.sdk

open class VpnException(message: String?, cause: Throwable? = null) : Exception(message, cause) {

    constructor(cause: Throwable) : this(cause.toString(), cause)
}
