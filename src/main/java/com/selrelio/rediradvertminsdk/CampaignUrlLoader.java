/*
 * Chooses the default advert URL and stores it in preferences. The caller's value wins unless it
 * is blank; in that case the "ads.campaign.url" entry of the app's manifest metadata is used. Any
 * failure while reading the package info is rethrown unchecked.
 */
package com.selrelio.rediradvertminsdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import com.selrelio.rediradvertminsdk.settings.AdvertPrefs;

public final class CampaignUrlLoader {
    private final Context context;
    private final AdvertPrefs preferences;

    public CampaignUrlLoader(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");

        this.context = context;
        this.preferences = new AdvertPrefs(context);
    }

    private final String readCampaignUrl() {
        try {
            PackageManager manager = context.getPackageManager();
            String         packageName = context.getPackageName();

            // The GET_META_DATA flag is what fills metaData. When the app has no metadata bundle,
            // the URL falls back to "".
            ApplicationInfo properties = manager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            String url = properties.metaData != null ? properties.metaData.getString("ads.campaign.url", "") : "";
            Intrinsics.checkNotNullExpressionValue(url, "appInfo.metaData.getString(\"ads.campaign.url\", \"\")");

            return url;
        } catch (Throwable thrown) {
            // The original exception, for example NameNotFoundException, propagates unchanged. The
            // return value of sneakyThrow is never produced; it only lets this throw statement
            // compile.
            throw sneakyThrow(thrown);
        }
    }

    public final void loadAdvertUrl(String url) {
        Intrinsics.checkNotNullParameter(url, "defaultAdvertUrl");

        // Only a blank argument triggers the manifest lookup. "  " reads the metadata, while any
        // non-blank text is stored exactly as given.
        preferences.setDefaultAdvertUrl(!StringsKt.isBlank(url) ? url : readCampaignUrl());
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the throwable leaves this method whatever its
        // real type.
        throw (T) thrown;
    }
}
