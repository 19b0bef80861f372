/*
 * An abstract activity that hosts one WebView showing the stored advert page, or a fallback
 * supplied by a subclass when no page can be loaded. onCreate inflates the layout, sets up the
 * view, cookies and reload button, and then asks the Facebook AppLinkData API for a deferred link.
 * Any target found is handed to DeepLinkHandler. Only on a fresh start does it build the URL with
 * AdvertUrlBuilder and load it. The WebViewClient sends every navigation through DeepLinkChecker
 * and may rewrite the stored advert URL and restart the load. It switches the progress, error and
 * reload views using the loading and hasError flags shared by its callbacks.
 */
package com.selrelio.rediradvertminsdk;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import com.facebook.applinks.AppLinkData;
import com.selrelio.rediradvertminsdk.deeplink.DeepLinkHandler;
import com.selrelio.rediradvertminsdk.settings.AdvertPrefs;

import java.util.HashMap;

public abstract class WebAdvertActivity extends android.support.v7.app.AppCompatActivity {
    /**
     * Set in onPageStarted and cleared at the end of onPageFinished. onPageFinished reveals the
     * web view only while this is true.
     */
    private boolean loading;
    /**
     * Set by onReceivedError and cleared at the end of each onPageFinished. An error reported
     * during a load therefore keeps the web view hidden for that load only.
     */
    private boolean hasError;
    /**
     * Created on first use and keyed by view resource id. It is filled by findCachedView.
     */
    private HashMap viewCache;
    /**
     * AdvertPrefs needs a usable context, so it is built on first access rather than while the
     * activity is being constructed.
     */
    private final Lazy<AdvertPrefs> preferencesLazy;

    /**
     * The load touches the WebView, so inside the callback it is posted with runOnUiThread. When a
     * saved state exists, no load is started, because the page comes back through
     * onRestoreInstanceState. If the fetch call itself throws, the same state check applies and
     * the load runs directly.
     */
    private final void fetchDeferredLink(final Bundle savedInstanceState) {
        try {
            AppLinkData.fetchDeferredAppLinkData(this, new AppLinkData.CompletionHandler() {
                @Override
                public final void onDeferredAppLinkDataFetched(AppLinkData it) {
                    // A null result means no deferred link, and the flow still goes on to the load
                    // below.
                    if (it != null) {
                        Uri uri = it.getTargetUri();
                        Intrinsics.checkNotNullExpressionValue(uri, "it.targetUri");
                        (new DeepLinkHandler(WebAdvertActivity.this)).handleDeepLink(uri);
                    }
                    WebAdvertActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            // On a fresh start the stored URL is loaded. A recreated activity
                            // keeps its restored page.
                            if (savedInstanceState == null) {
                                triggerLoad(WebAdvertActivity.this);
                            }
                        }
                    });
                }
            });
        } catch (Exception exception) {
            if (savedInstanceState == null) {
                this.loadContentOrFallback();
            }
        }
    }

    /**
     * A static bridge that lets the anonymous callbacks reach the private load method.
     */
    public static final void triggerLoad(WebAdvertActivity activity) {
        activity.loadContentOrFallback();
    }

    /**
     * Accepts both the plain and the percent-encoded form, so "?content=1" and "content%3D1"
     * inside an encoded URL both match. This substring test is separate from DeepLinkChecker's
     * parameter-name test.
     */
    private final boolean isContentUrl(String url) {
        return StringsKt.contains(url, "content=1", false) || StringsKt.contains(url, "content%3D1", false);
    }

    /**
     * Subclasses supply the screen shown instead of the web page. It is called when the stored URL
     * is blank or starts with "content", and when a navigation carries the content marker.
     */
    public abstract void showFallback();

    private final AdvertPrefs getPreferences() {
        return this.preferencesLazy.getValue();
    }

    /**
     * This only registers the lazy factory; no AdvertPrefs exists until getPreferences is first
     * called.
     */
    public WebAdvertActivity() {
        this.preferencesLazy = LazyKt.lazy(new Function0<AdvertPrefs>() {
            @Override
            public final AdvertPrefs invoke() {
                return this.create();
            }

            public final AdvertPrefs create() {
                return new AdvertPrefs(WebAdvertActivity.this);
            }
        });
    }

    /**
     * A new AdvertUrlBuilder is made on every call, so changes that handleUrl writes to
     * preferences are picked up. For example, after setAdvertUrl("content"), isLoadable returns
     * false and showFallback runs instead of loadUrl.
     */
    private final void loadContentOrFallback() {
        AdvertUrlBuilder builder = (new AdvertUrlBuilder(this)).withParams();
        String    url     = builder.getUrl();
        boolean   loadable = builder.isLoadable();

        if (loadable) {
            ((WebView) this.findCachedView(R.id.web_view)).loadUrl(url);
        } else {
            this.showFallback();
        }
    }

    /**
     * Settings are applied before the client is attached. Clearing the cache and the back/forward
     * list means the activity starts without earlier pages or cached resources.
     */
    private final void setupWebView() {
        this.configureSettings();
        WebView webView = (WebView) this.findCachedView(R.id.web_view);
        Intrinsics.checkNotNullExpressionValue(webView, "web_view");
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView = (WebView) this.findCachedView(R.id.web_view);
        Intrinsics.checkNotNullExpressionValue(webView, "web_view");
        webView.setWebViewClient(this.createWebViewClient());
        webView = (WebView) this.findCachedView(R.id.web_view);
        Intrinsics.checkNotNullExpressionValue(webView, "web_view");
        // An empty anonymous subclass, so every chrome callback keeps its default behaviour.
        webView.setWebChromeClient(new WebChromeClient() {});
        ((WebView) this.findCachedView(R.id.web_view)).clearCache(true);
        ((WebView) this.findCachedView(R.id.web_view)).clearHistory();
    }

    /**
     * Each step fetches the view again through findCachedView; after the first lookup this is a
     * map hit returning the same WebView. Content and file access are switched on in general, but
     * pages loaded from file URLs may not read other files or cross-origin content.
     */
    private final void configureSettings() {
        WebView webView = (WebView) this.findCachedView(R.id.web_view);
        Intrinsics.checkNotNullExpressionValue(webView, "web_view");
        WebSettings settings = webView.getSettings();
        Intrinsics.checkNotNullExpressionValue(settings, "web_view.settings");
        settings.setAllowContentAccess(true);
        webView = (WebView) this.findCachedView(R.id.web_view);
        Intrinsics.checkNotNullExpressionValue(webView, "web_view");
        settings = webView.getSettings();
        Intrinsics.checkNotNullExpressionValue(settings, "web_view.settings");
        settings.setAllowFileAccess(true);
        webView = (WebView) this.findCachedView(R.id.web_view);
        Intrinsics.checkNotNullExpressionValue(webView, "web_view");
        settings = webView.getSettings();
        Intrinsics.checkNotNullExpressionValue(settings, "web_view.settings");
        settings.setAllowFileAccessFromFileURLs(false);
        webView = (WebView) this.findCachedView(R.id.web_view);
        Intrinsics.checkNotNullExpressionValue(webView, "web_view");
        settings = webView.getSettings();
        Intrinsics.checkNotNullExpressionValue(settings, "web_view.settings");
        settings.setAllowUniversalAccessFromFileURLs(false);
        webView = (WebView) this.findCachedView(R.id.web_view);
        Intrinsics.checkNotNullExpressionValue(webView, "web_view");
        settings = webView.getSettings();
        Intrinsics.checkNotNullExpressionValue(settings, "web_view.settings");
        settings.setBlockNetworkImage(false);
        webView = (WebView) this.findCachedView(R.id.web_view);
        Intrinsics.checkNotNullExpressionValue(webView, "web_view");
        settings = webView.getSettings();
        Intrinsics.checkNotNullExpressionValue(settings, "web_view.settings");
        settings.setBlockNetworkLoads(false);
        webView = (WebView) this.findCachedView(R.id.web_view);
        Intrinsics.checkNotNullExpressionValue(webView, "web_view");
        settings = webView.getSettings();
        Intrinsics.checkNotNullExpressionValue(settings, "web_view.settings");
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webView = (WebView) this.findCachedView(R.id.web_view);
        Intrinsics.checkNotNullExpressionValue(webView, "web_view");
        settings = webView.getSettings();
        Intrinsics.checkNotNullExpressionValue(settings, "web_view.settings");
        settings.setDatabaseEnabled(false);
        webView = (WebView) this.findCachedView(R.id.web_view);
        Intrinsics.checkNotNullExpressionValue(webView, "web_view");
        // Geolocation is enabled at the settings level, while window opening is allowed for
        // scripts but multiple windows are off.
        webView.getSettings().setGeolocationEnabled(true);
        webView = (WebView) this.findCachedView(R.id.web_view);
        Intrinsics.checkNotNullExpressionValue(webView, "web_view");
        settings = webView.getSettings();
        Intrinsics.checkNotNullExpressionValue(settings, "web_view.settings");
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        webView = (WebView) this.findCachedView(R.id.web_view);
        Intrinsics.checkNotNullExpressionValue(webView, "web_view");
        settings = webView.getSettings();
        Intrinsics.checkNotNullExpressionValue(settings, "web_view.settings");
        settings.setLoadsImagesAutomatically(true);
        webView = (WebView) this.findCachedView(R.id.web_view);
        Intrinsics.checkNotNullExpressionValue(webView, "web_view");
        webView.getSettings().setNeedInitialFocus(false);
        webView = (WebView) this.findCachedView(R.id.web_view);
        Intrinsics.checkNotNullExpressionValue(webView, "web_view");
        settings = webView.getSettings();
        Intrinsics.checkNotNullExpressionValue(settings, "web_view.settings");
        settings.setSaveFormData(true);
        webView = (WebView) this.findCachedView(R.id.web_view);
        Intrinsics.checkNotNullExpressionValue(webView, "web_view");
        webView.getSettings().setSupportMultipleWindows(false);
        webView = (WebView) this.findCachedView(R.id.web_view);
        Intrinsics.checkNotNullExpressionValue(webView, "web_view");
        webView.getSettings().setSupportZoom(true);
        webView = (WebView) this.findCachedView(R.id.web_view);
        Intrinsics.checkNotNullExpressionValue(webView, "web_view");
        settings = webView.getSettings();
        Intrinsics.checkNotNullExpressionValue(settings, "web_view.settings");
        settings.setDomStorageEnabled(true);
        webView = (WebView) this.findCachedView(R.id.web_view);
        Intrinsics.checkNotNullExpressionValue(webView, "web_view");
        webView.getSettings().setAppCacheEnabled(true);
        webView = (WebView) this.findCachedView(R.id.web_view);
        Intrinsics.checkNotNullExpressionValue(webView, "web_view");
        settings = webView.getSettings();
        Intrinsics.checkNotNullExpressionValue(settings, "web_view.settings");
        // JavaScript, DOM storage and the app cache are all on, so pages keep script state and
        // local storage within this WebView.
        settings.setJavaScriptEnabled(true);
        webView = (WebView) this.findCachedView(R.id.web_view);
        Intrinsics.checkNotNullExpressionValue(webView, "web_view");
        settings = webView.getSettings();
        Intrinsics.checkNotNullExpressionValue(settings, "web_view.settings");
        settings.setDisplayZoomControls(false);
        webView = (WebView) this.findCachedView(R.id.web_view);
        Intrinsics.checkNotNullExpressionValue(webView, "web_view");
        settings = webView.getSettings();
        Intrinsics.checkNotNullExpressionValue(settings, "web_view.settings");
        settings.setLoadWithOverviewMode(true);
        webView = (WebView) this.findCachedView(R.id.web_view);
        Intrinsics.checkNotNullExpressionValue(webView, "web_view");
        settings = webView.getSettings();
        Intrinsics.checkNotNullExpressionValue(settings, "web_view.settings");
        settings.setUseWideViewPort(true);
        webView = (WebView) this.findCachedView(R.id.web_view);
        Intrinsics.checkNotNullExpressionValue(webView, "web_view");
        settings = webView.getSettings();
        Intrinsics.checkNotNullExpressionValue(settings, "web_view.settings");
        settings.setBuiltInZoomControls(true);
    }

    /**
     * From Lollipop, third-party cookies are accepted per WebView. Older releases need a
     * CookieSyncManager created here before onPause can sync it.
     */
    private final void configureCookies() {
        CookieManager manager = CookieManager.getInstance();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            manager.setAcceptThirdPartyCookies((WebView) this.findCachedView(R.id.web_view), true);
        } else {
            CookieSyncManager.createInstance(this);
            manager.setAcceptCookie(true);
        }
    }

    private final WebViewClient createWebViewClient() {
        return new WebViewClient() {
            // Decides every navigation and always returns true, so the WebView never loads a URL
            // by itself; allowed pages are loaded explicitly through loadUrl. A link with "fix"
            // and no content marker becomes the stored advert URL, and the load restarts through
            // AdvertUrlBuilder, which appends the traffic parts. A link with both markers stores
            // "content", so this and later loads fall back. Trace: "?fix=1" stores and reloads;
            // "?fix&content=1" stores "content" and calls showFallback; a link with neither marker
            // just loads.
            private final boolean handleUrl(String url) {
                DeepLinkChecker checker    = new DeepLinkChecker();
                boolean         hasContent = checker.hasContentParam(url);

                if (checker.hasFixParam(url)) {
                    if (!hasContent) {
                        String normalized = checker.normalize(url);

                        fetchPreferences(WebAdvertActivity.this).setAdvertUrl(normalized);
                        triggerLoad(WebAdvertActivity.this);

                        return true;
                    }

                    fetchPreferences(WebAdvertActivity.this).setAdvertUrl("content");
                }

                if (hasContent) {
                    WebAdvertActivity.this.showFallback();
                } else {
                    ((WebView) WebAdvertActivity.this.findCachedView(R.id.web_view)).loadUrl(url);
                }

                return true;
            }

            // Hides the spinner, then shows the page and hides the error controls only when this
            // load was started and no error arrived during it. Both flags are reset afterwards for
            // the next load.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                ProgressBar progressBar = (ProgressBar) WebAdvertActivity.this.findCachedView(R.id.progressBar);
                Intrinsics.checkNotNullExpressionValue(progressBar, "progressBar");
                progressBar.setVisibility(View.INVISIBLE);
                if (isLoading(WebAdvertActivity.this) && !hasError(WebAdvertActivity.this)) {
                    WebView webView = (WebView) WebAdvertActivity.this.findCachedView(R.id.web_view);
                    Intrinsics.checkNotNullExpressionValue(webView, "web_view");
                    webView.setVisibility(View.VISIBLE);
                    Button button = (Button) WebAdvertActivity.this.findCachedView(R.id.reload_button);
                    Intrinsics.checkNotNullExpressionValue(button, "reload_button");
                    button.setVisibility(View.INVISIBLE);
                    TextView errorMsg = (TextView) WebAdvertActivity.this.findCachedView(R.id.error_message_view);
                    Intrinsics.checkNotNullExpressionValue(errorMsg, "error_message_view");
                    errorMsg.setVisibility(View.INVISIBLE);
                }

                setError(WebAdvertActivity.this, false);
                setLoading(WebAdvertActivity.this, false);
            }

            // The spinner appears only while the web view is hidden, so navigation inside an
            // already visible page shows no spinner. Error controls are hidden at every start.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Button reloadBtn = (Button) WebAdvertActivity.this.findCachedView(R.id.reload_button);
                Intrinsics.checkNotNullExpressionValue(reloadBtn, "reload_button");
                reloadBtn.setVisibility(View.INVISIBLE);
                TextView errorMsg = (TextView) WebAdvertActivity.this.findCachedView(R.id.error_message_view);
                Intrinsics.checkNotNullExpressionValue(errorMsg, "error_message_view");
                errorMsg.setVisibility(View.INVISIBLE);
                WebView webView = (WebView) WebAdvertActivity.this.findCachedView(R.id.web_view);
                Intrinsics.checkNotNullExpressionValue(webView, "web_view");
                if (webView.getVisibility() != View.VISIBLE) {
                    ProgressBar progressBar = (ProgressBar) WebAdvertActivity.this.findCachedView(R.id.progressBar);
                    Intrinsics.checkNotNullExpressionValue(progressBar, "progressBar");
                    progressBar.setVisibility(View.VISIBLE);
                }

                setLoading(WebAdvertActivity.this, true);
            }

            // Hides the spinner and the page. The reload button and error text appear unless the
            // failing URL carries content=1 or content%3D1; in that case neither the page nor the
            // error controls are shown. Setting hasError stops the following onPageFinished from
            // revealing the page.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                ProgressBar progressBar = (ProgressBar) WebAdvertActivity.this.findCachedView(R.id.progressBar);
                Intrinsics.checkNotNullExpressionValue(progressBar, "progressBar");
                progressBar.setVisibility(View.INVISIBLE);
                WebView webView = (WebView) WebAdvertActivity.this.findCachedView(R.id.web_view);
                Intrinsics.checkNotNullExpressionValue(webView, "web_view");
                webView.setVisibility(View.INVISIBLE);
                // A null failing URL becomes "", which never matches the content test, so the
                // error controls are shown.
                String failedUrl = failingUrl != null ? failingUrl : "";
                if (!urlIsContent(WebAdvertActivity.this, failedUrl)) {
                    Button button = (Button) WebAdvertActivity.this.findCachedView(R.id.reload_button);
                    Intrinsics.checkNotNullExpressionValue(button, "reload_button");
                    button.setVisibility(View.VISIBLE);
                    TextView errorMsg = (TextView) WebAdvertActivity.this.findCachedView(R.id.error_message_view);
                    Intrinsics.checkNotNullExpressionValue(errorMsg, "error_message_view");
                    errorMsg.setVisibility(View.VISIBLE);
                }

                setError(WebAdvertActivity.this, true);
            }

            // Used from API 24. A missing request or URL becomes "", which matches neither marker,
            // so handleUrl passes it straight to loadUrl.
            @Override
            @TargetApi(Build.VERSION_CODES.N)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url;
                if (request != null) {
                    Uri uri = request.getUrl();

                    if (uri != null) {
                        url = uri.toString();

                        if (url != null) {
                            return handleUrl(url);
                        }
                    }
                }

                url = "";

                return handleUrl(url);
            }

            // The older overload for earlier releases. Both overloads share handleUrl, so the
            // marker rules are the same on every API level.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intrinsics.checkNotNullParameter(view, "view");
                Intrinsics.checkNotNullParameter(url, "url");

                return handleUrl(url);
            }

        };
    }

    /**
     * Each id is looked up once and then reused. Because a missing view is stored as null and get
     * returns null for it, that id is looked up again on the next call. Lookups before
     * setContentView therefore return null without caching a stale value.
     */
    public View findCachedView(int resId) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }

        View view = (View) viewCache.get(resId);
        if (view == null) {
            view = findViewById(resId);
            viewCache.put(resId, view);
        }

        return view;
    }

    public static final boolean urlIsContent(WebAdvertActivity activity, String url) {
        return activity.isContentUrl(url);
    }

    /**
     * Back first steps through the WebView's own history and leaves the activity only when no
     * earlier page remains.
     */
    @Override
    public void onBackPressed() {
        if (((WebView) this.findCachedView(R.id.web_view)).canGoBack()) {
            ((WebView) this.findCachedView(R.id.web_view)).goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The layout must be inflated before setupWebView and configureCookies, because both look
     * views up by id. The deferred-link fetch runs last, so the WebView, its client and cookies
     * are ready before any page loads.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_web);
        this.setupWebView();
        this.configureCookies();
        ((Button) this.findCachedView(R.id.reload_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                ((WebView) WebAdvertActivity.this.findCachedView(R.id.web_view)).reload();
            }
        });
        this.fetchDeferredLink(savedInstanceState);
    }

    /**
     * Cookies are persisted when the activity leaves the foreground: flush on Lollipop and later,
     * or sync on older releases. The older path relies on the instance created in
     * configureCookies.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager  cookie  = CookieManager.getInstance();

            cookie.flush();
        } else {
            CookieSyncManager manager = CookieSyncManager.getInstance();

            manager.sync();
        }
    }

    /**
     * The WebView restores its back/forward list from the bundle written in onSaveInstanceState.
     * Together with the savedInstanceState check in fetchDeferredLink, this avoids a second fresh
     * load after recreation.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        ((WebView) this.findCachedView(R.id.web_view)).restoreState(state);
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        ((WebView) this.findCachedView(R.id.web_view)).saveState(state);
    }

    /**
     * Static accessors let the anonymous WebViewClient read and write the private loading and
     * error flags.
     */
    public static final void setLoading(WebAdvertActivity activity, boolean value) {
        activity.loading = value;
    }

    public static final boolean isLoading(WebAdvertActivity activity) {
        return activity.loading;
    }

    public static final void setError(WebAdvertActivity activity, boolean value) {
        activity.hasError = value;
    }

    public static final boolean hasError(WebAdvertActivity activity) {
        return activity.hasError;
    }

    /**
     * Gives the client the lazily created preferences, building them on the first call.
     */
    public static final AdvertPrefs fetchPreferences(WebAdvertActivity activity) {
        return activity.getPreferences();
    }

}
