/*
 * Builds the advert page address from stored preferences: the saved advert URL, then an optional
 * traffic suffix, then an optional extra suffix. Callers create a builder, call withParams once to
 * fill the suffixes, and then read getUrl. isLoadable separately decides from the stored URL alone
 * whether the page may be opened at all.
 */
package com.selrelio.rediradvertminsdk;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import com.selrelio.rediradvertminsdk.settings.AdvertPrefs;

public final class AdvertUrlBuilder {
    private final AdvertPrefs prefs;
    /**
     * Both suffix fields start empty, so calling getUrl without withParams returns the bare stored
     * URL.
     */
    private String trafficParam;
    private String extraParam;

    public AdvertUrlBuilder(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.prefs = new AdvertPrefs(context);

        this.trafficParam = "";
        this.extraParam   = "";
    }

    /**
     * The stored traffic value is trimmed, so " abc " gives the suffix "&traffic=abc". A blank
     * value leaves the suffix empty.
     */
    private final void appendTraffic() {
        if (!StringsKt.isBlank(prefs.getAppLinkTraffic())) {
            trafficParam = "&traffic=" + StringsKt.trim(prefs.getAppLinkTraffic()).toString();
        }
    }

    /**
     * Extras are added only when traffic is also non-blank. Traffic "x" with params "a=1" yields
     * "&a=1", while blank traffic drops the params entirely.
     */
    private final void appendExtra() {
        if (!StringsKt.isBlank(prefs.getAppLinkTraffic())) {
            String params = prefs.getAppLinkTrafficParams();
            if (!StringsKt.isBlank(params)) {
                extraParam = "&" + params;
            }
        }
    }

    public final AdvertUrlBuilder withParams() {
        appendTraffic();
        appendExtra();

        return this;
    }

    public final String getUrl() {
        // The parts are joined as-is with no "?" inserted; each suffix carries its own leading
        // "&".
        return prefs.getAdvertUrl() + trafficParam + extraParam;
    }

    public final boolean isLoadable() {
        String url = prefs.getAdvertUrl();

        // A stored value that starts with "content" (case-sensitive) counts as not loadable.
        // WebAdvertActivity writes exactly "content" to force its fallback.
        return !StringsKt.isBlank(url) && !StringsKt.startsWith(url, "content", false);
    }
}
