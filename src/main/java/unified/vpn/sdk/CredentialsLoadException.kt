/*
 * Load failure wrapper; its message defaults to the cause's toString.
 */
package unified.vpn.sdk

class CredentialsLoadException(cause: Throwable, message: String = cause.toString()) : VpnException(message, cause)
