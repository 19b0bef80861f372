/*
 * Persists advert URLs and app-link traffic strings in the app's default SharedPreferences. Each
 * public accessor pairs a fixed key from the companion object with the generic getValue or
 * putValue. The string getters return an empty string when nothing is stored. Writes go through
 * edit, which opens an editor, applies the change and commits it before returning.
 */
package com.selrelio.rediradvertminsdk.settings

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

class AdvertPrefs(private val context: Context) {

    /**
     * getValue is typed Any, so each getter casts its result back to String.
     */
    fun getDefaultAdvertUrl() = getValue(defaultUrlKey, "") as String

    fun setDefaultAdvertUrl(url: String) = putValue(defaultUrlKey, url)

    // Falls back to the default advert URL when no advert URL is stored or it is empty
    fun getAdvertUrl() = (getValue(advertUrlKey, getDefaultAdvertUrl()) as String).let { if(it.isEmpty()) getDefaultAdvertUrl() else it }

    fun setAdvertUrl(url: String) = putValue(advertUrlKey, url)

    fun getAppLinkTraffic() = getValue(appLinkTrafficKey, "") as String

    fun setAppLinkTraffic(traffic: String) = putValue(appLinkTrafficKey, traffic)

    fun getAppLinkTrafficParams() = getValue(appLinkTrafficParamsKey, "") as String

    fun setAppLinkTrafficParams(trafficParams: String) = putValue(appLinkTrafficParamsKey, trafficParams)

    /**
     * The runtime type of value picks the typed putter; any other type throws inside the editor
     * block, so commit is never reached and nothing is written.
     */
    protected fun putValue(key: String, value: Any) =
        edit {
            when (value) {
                is String -> putString(key, value)
                is Long -> putLong(key, value)
                is Int -> putInt(key, value)
                is Float -> putFloat(key, value)
                is Boolean -> putBoolean(key, value)
                else -> throw UnsupportedOperationException("Not yet implemented")
            }
        }

    /**
     * The default's runtime type chooses the typed getter, so callers must pass a default of the
     * same type as the stored value.
     */
    protected fun getValue(key: String, defaultValue: Any) =
        PreferenceManager.getDefaultSharedPreferences(context).let {
            when (defaultValue) {
                is String -> it.getString(key, defaultValue)
                is Int -> it.getInt(key, defaultValue)
                is Boolean -> it.getBoolean(key, defaultValue)
                is Float -> it.getFloat(key, defaultValue)
                is Long -> it.getLong(key, defaultValue)
                else -> throw UnsupportedOperationException("Not yet implemented")
            }
        }

    protected fun edit(editBody: SharedPreferences.Editor.() -> Unit) {
        with(PreferenceManager.getDefaultSharedPreferences(context).edit()) {
            editBody()
            // commit writes synchronously and blocks the calling thread until it finishes.
            commit()
        }
    }

    /**
     * Every instance reads the same default preferences, so these keys are shared across all
     * AdvertPrefs objects.
     */
    companion object {
        private val defaultUrlKey = "DEFAULT_ADVERT_URL"
        private val advertUrlKey = "ADVERT_URL"
        private val appLinkTrafficKey = "APP_LINK_TRAFFIC"
        private val appLinkTrafficParamsKey = "APP_LINK_TRAFFIC_PARAMS"
    }
}
