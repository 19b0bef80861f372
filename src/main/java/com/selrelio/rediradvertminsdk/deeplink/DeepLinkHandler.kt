/*
 * Splits a link into its host and raw query and saves each through a fresh AdvertPrefs, which
 * reads the context's stored settings.
 */
package com.selrelio.rediradvertminsdk.deeplink

import android.content.Context
import android.net.Uri
import com.selrelio.rediradvertminsdk.settings.AdvertPrefs

/**
 * Stores a deferred app link's host as the traffic and its encoded query as the traffic params,
 * which AdvertUrlBuilder appends to the advert URL.
 */
class DeepLinkHandler(private val context: Context) {

    fun handleDeepLink(uri: Uri) {
        val prefs = AdvertPrefs(context)
        prefs.setAppLinkTraffic(uri.host ?: "")
        prefs.setAppLinkTrafficParams(uri.encodedQuery ?: "")
    }
}
