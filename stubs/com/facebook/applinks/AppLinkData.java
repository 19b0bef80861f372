/*
 * Stand-in for Facebook's deferred app-link service (an ad-attribution service this machine can't
 * reach). It answers "no deferred link" (null) unless a test has handed it a target Uri through
 * deliverDeferredLink, which is then delivered once.
 */
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;

public final class AppLinkData {
    private static Uri deferredTargetUri;

    private final Uri targetUri;

    private AppLinkData(Uri targetUri) {
        this.targetUri = targetUri;
    }

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    public static void deliverDeferredLink(Uri targetUri) {
        deferredTargetUri = targetUri;
    }

    public static void fetchDeferredAppLinkData(Context context, CompletionHandler completionHandler) {
        Uri targetUri = deferredTargetUri;
        deferredTargetUri = null;
        // Calls back at once on the caller's thread with no network fetch, whereas the Facebook
        // SDK fetches in the background first.
        completionHandler.onDeferredAppLinkDataFetched(targetUri == null ? null : new AppLinkData(targetUri));
    }

    public Uri getTargetUri() {
        return targetUri;
    }
}
