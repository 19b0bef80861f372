/*
 * Tests link strings for two markers that the web view's navigation handling acts on: a "fix"
 * query parameter and a "content" query parameter. Only http and https links are parsed as URIs.
 * Other strings never count as having "fix", and count as content only when they begin with
 * "content". Parse failures are logged and treated as absent. The class holds no state, and its
 * companion carries nothing.
 */
package com.selrelio.rediradvertminsdk;

import android.net.Uri;
import android.util.Log;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class DeepLinkChecker {
    private static final String TAG;
    private static final String FIX_PARAM;
    private static final String CONTENT_PARAM;
    public static final Companion companion;

    /**
     * Only the parameter name is matched, so "?fix" and "?fix=0" both return true.
     */
    public final boolean hasFixParam(String link) {
        Intrinsics.checkNotNullParameter(link, "link");

        try {
            if (StringsKt.startsWith(link, "http://", false) || StringsKt.startsWith(link, "https://", false)) {
                Uri uri = Uri.parse(link);
                Intrinsics.checkNotNullExpressionValue(uri, "Uri.parse(link)");

                return uri.getQueryParameterNames().contains(FIX_PARAM);
            }
        } catch (Exception e) {
            Log.e(TAG, (e.getMessage() != null) ? e.getMessage() : "Something went wrong");
        }

        return false;
    }

    public final boolean hasContentParam(String link) {
        Intrinsics.checkNotNullParameter(link, "link");

        try {
            if (StringsKt.startsWith(link, "http://", false) || StringsKt.startsWith(link, "https://", false)) {
                Uri uri = Uri.parse(link);
                Intrinsics.checkNotNullExpressionValue(uri, "Uri.parse(link)");

                // Presence of the name is enough; "?content=0" still returns true.
                return uri.getQueryParameterNames().contains(CONTENT_PARAM);
            }
        } catch (Exception e) {
            Log.e(TAG, (e.getMessage() != null) ? e.getMessage() : "Something went wrong");
        }

        return StringsKt.startsWith(link, CONTENT_PARAM, false);
    }

    /**
     * Returns its input unchanged, so callers get back the same string they passed.
     */
    public final String normalize(String link) {
        Intrinsics.checkNotNullParameter(link, "link");

        return link;
    }

    static {
        TAG = "DeepLinkChecker";
        FIX_PARAM = "fix";
        CONTENT_PARAM = "content";

        // The companion is built through its marker constructor and has no fields or behaviour.
        companion = new Companion(null);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
