/*
 * Reads Parcelable and Serializable values across Android versions. From API 33 (TIRAMISU) the
 * typed getters are used, and below it the deprecated untyped getter. In that older path, takeIf
 * and cast give null instead of throwing when the stored value is missing or of another class.
 */
package unified.vpn.sdk

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import java.io.Serializable

fun <T : Parcelable> Bundle.getParcelableCompat(key: String, clazz: Class<T>): T? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getParcelable(key, clazz)
    } else {
        @Suppress("DEPRECATION")
        getParcelable<Parcelable>(key)?.takeIf(clazz::isInstance)?.let(clazz::cast)
    }

fun <T : Serializable> getSerializableCompat(bundle: Bundle, key: String, clazz: Class<T>): T? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        bundle.getSerializable(key, clazz)
    } else {
        @Suppress("DEPRECATION")
        bundle.getSerializable(key)?.takeIf(clazz::isInstance)?.let(clazz::cast)
    }

/**
 * The bundle's string entries; entries of other types are left out.
 */
fun Bundle.toMap(): Map<String, String> =
    keySet().mapNotNull { key -> getString(key)?.let { key to it } }.toMap()
