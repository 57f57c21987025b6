package com.obmelix.android

import android.content.Intent
import android.os.Build
import android.os.Parcelable

/**
 * API 33 added the typed overload, so older releases need the deprecated untyped call.
 */
private inline fun <reified T : Parcelable> Intent.getParcelableExtraCompat(key: String): T? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getParcelableExtra(key, T::class.java)
    } else {
        @Suppress("DEPRECATION")
        getParcelableExtra(key)
    }
