package com.selrelio.rediradvertminsdk;

import android.content.Context;

import b.c.b.g;

import com.selrelio.rediradvertminsdk.settings.AdvertPrefs;

public final class AdvertUrlBuilder {
    private final AdvertPrefs prefs;
    private String trafficParam;
    private String extraParam;

    public AdvertUrlBuilder(Context context) {
        g.b(context, "context");
        this.prefs = new AdvertPrefs(context);

        this.trafficParam = "";
        this.extraParam   = "";
    }

    private final void appendTraffic() {
        if (!b.f.d.a((CharSequence) prefs.getAppLinkTraffic())) {
            trafficParam = "&traffic=" + b.f.d.a(prefs.getAppLinkTraffic());
        }
    }

    private final void appendExtra() {
        if (!b.f.d.a((CharSequence) prefs.getAppLinkTraffic())) {
            String params = prefs.getAppLinkTrafficParams();
            if (!b.f.d.a((CharSequence) params)) {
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
        return prefs.getAdvertUrl() + trafficParam + extraParam;
    }

    public final boolean isLoadable() {
        String url = prefs.getAdvertUrl();

        return !b.f.d.a((CharSequence) url) && !b.f.d.a(url, "content", false, 2, null);
    }
}
