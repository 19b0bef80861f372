package com.selrelio.rediradvertminsdk;

import android.net.Uri;
import android.util.Log;

import b.c.b.g;

public final class DeepLinkChecker {
    private static final String TAG;
    private static final String FIX_PARAM;
    private static final String CONTENT_PARAM;
    public static final Companion companion;

    public final boolean hasFixParam(String link) {
        g.b(link, "link");

        try {
            if (b.f.d.a(link, "http://", false, 2, (Object) null) || b.f.d.a(link, "https://", false, 2, (Object) null)) {
                Uri uri = Uri.parse(link);
                g.a(uri, "Uri.parse(link)");

                return uri.getQueryParameterNames().contains(FIX_PARAM);
            }
        } catch (Exception e) {
            Log.e(TAG, (e.getMessage() != null) ? e.getMessage() : "Something went wrong");
        }

        return false;
    }

    public final boolean hasContentParam(String link) {
        g.b(link, "link");

        try {
            if (b.f.d.a(link, "http://", false, 2, (Object) null) || b.f.d.a(link, "https://", false, 2, (Object) null)) {
                Uri uri = Uri.parse(link);
                g.a((Object) uri, "Uri.parse(link)");

                return uri.getQueryParameterNames().contains(CONTENT_PARAM);
            }
        } catch (Exception e) {
            Log.e(TAG, (e.getMessage() != null) ? e.getMessage() : "Something went wrong");
        }

        return b.f.d.a(link, CONTENT_PARAM, false, 2, (Object) null);
    }

    public final String normalize(String link) {
        g.b(link, "link");

        return link;
    }

    static {
        TAG = "b";
        FIX_PARAM = "fix";
        CONTENT_PARAM = "content";

        companion = new Companion(null);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(b.c.b.e marker) {
            this();
        }
    }
}
