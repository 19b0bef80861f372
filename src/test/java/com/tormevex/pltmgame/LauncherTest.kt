/*
 * Robolectric tests of the launch path. Each test finds the launcher activity through the
 * manifest, builds it and inspects the WebView's shadow, AdvertPrefs and the queue of started
 * activities. They cover the campaign URL, the fallback to the game, deferred links added as
 * traffic, links caught by the page's WebViewClient, the loading and error views, and back
 * navigation.
 */
package com.tormevex.pltmgame

import android.net.Uri
import android.view.View
import android.webkit.WebView
import com.facebook.applinks.AppLinkData
import com.selrelio.rediradvertminsdk.settings.AdvertPrefs
import com.tormevex.pltmgame.game.GameActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the app through the manifest's launcher intent, as a device does. */
@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    /**
     * Must equal the manifest's campaign URL; because it already has a query, the deferred-link
     * test expects traffic to be appended with &.
     */
    private val campaignUrl = "http://localhost:8080/campaign?app=pltm"

    private fun launch(): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        // The !! fails the test at once if the manifest declares no launcher activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<MainActivity>
        // setup runs create, start, postCreate, resume and visible, so the first page load has
        // been requested before a test looks.
        return Robolectric.buildActivity(launcher, intent).setup().get()
    }

    private fun MainActivity.webView() = findViewById<WebView>(R.id.web_view)

    private fun MainActivity.startedGame() =
        shadowOf(this).nextStartedActivity?.component?.className == GameActivity::class.java.name && isFinishing

    @Test
    fun startShowsTheCampaignPage() {
        val webView = launch().webView()
        assertEquals(campaignUrl, shadowOf(webView).lastLoadedUrl)
        // The activity must leave allowFileAccessFromFileURLs off.
        assertFalse(webView.settings.allowFileAccessFromFileURLs)
    }

    @Test
    fun startWithoutManifestMetaDataOpensTheGame() {
        val app = RuntimeEnvironment.getApplication()
        // Clearing the whole meta-data bundle leaves no campaign URL, and the launch is expected
        // to fall back to the game.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.metaData = null

        assertTrue(launch().startedGame())
    }

    @Test
    fun deferredLinkAddsItsTrafficToTheAdvertUrl() {
        // The stub hands this link to the next fetch only, so each launch sees at most one
        // deferred link.
        AppLinkData.deliverDeferredLink(Uri.parse("pltm://promo?sub1=a&sub2=b"))

        // Host promo becomes traffic=promo and the query follows unchanged.
        assertEquals("$campaignUrl&traffic=promo&sub1=a&sub2=b", shadowOf(launch().webView()).lastLoadedUrl)

        AppLinkData.deliverDeferredLink(Uri.parse("pltm://promo"))
        // A link with no query adds only the traffic parameter, with no trailing &.
        assertEquals("$campaignUrl&traffic=promo", shadowOf(launch().webView()).lastLoadedUrl)
    }

    @Test
    fun fixLinkBecomesTheAdvertUrlAndOtherLinksLoadInPlace() {
        val activity = launch()
        val webView = activity.webView()
        val client = shadowOf(webView).webViewClient
        val fixLink = "http://localhost:8080/offer?fix=1"

        // true means the client handled the navigation itself; a fix link is saved as the advert
        // URL and then loaded.
        assertTrue(client.shouldOverrideUrlLoading(webView, fixLink))
        assertEquals(fixLink, AdvertPrefs(activity).getAdvertUrl())
        assertEquals(fixLink, shadowOf(webView).lastLoadedUrl)

        val otherLink = "http://localhost:8080/page?id=2"
        // A link with neither fix nor content loads in the same WebView and the activity stays
        // open.
        assertTrue(client.shouldOverrideUrlLoading(webView, otherLink))
        assertEquals(otherLink, shadowOf(webView).lastLoadedUrl)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun contentLinkOpensTheGameAndWithFixTheNextStartToo() {
        val activity = launch()
        val webView = activity.webView()
        val client = shadowOf(webView).webViewClient

        // A content link starts the game and leaves the saved advert URL unchanged.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://localhost:8080/offer?content=1"))
        assertTrue(activity.startedGame())
        assertEquals(campaignUrl, AdvertPrefs(activity).getAdvertUrl())

        client.shouldOverrideUrlLoading(webView, "http://localhost:8080/offer?fix=1&content=1")
        // With both fix and content the stored advert URL becomes the literal content, and the
        // next launch goes straight to the game.
        assertEquals("content", AdvertPrefs(activity).getAdvertUrl())
        assertTrue(launch().startedGame())
    }

    @Test
    fun pageStatesFollowTheLoad() {
        val activity = launch()
        val webView = activity.webView()
        val client = shadowOf(webView).webViewClient
        val progressBar = activity.findViewById<View>(R.id.progressBar)
        val reloadButton = activity.findViewById<View>(R.id.reload_button)
        val errorMessage = activity.findViewById<View>(R.id.error_message_view)

        // No page really loads: the test calls the client's callbacks itself, in the order a real
        // load would.
        client.onPageStarted(webView, campaignUrl, null)
        assertEquals(View.VISIBLE, progressBar.visibility)
        // -2 is WebViewClient.ERROR_HOST_LOOKUP. An error for the page's own URL hides the
        // progress bar, shows the reload button and message, and keeps the WebView hidden after
        // the finish that follows.
        client.onReceivedError(webView, -2, "unreachable", campaignUrl)
        assertEquals(View.INVISIBLE, progressBar.visibility)
        assertEquals(View.VISIBLE, reloadButton.visibility)
        assertEquals(View.VISIBLE, errorMessage.visibility)
        client.onPageFinished(webView, campaignUrl)
        assertEquals(View.INVISIBLE, webView.visibility)

        reloadButton.performClick()
        // The reload button must call WebView.reload exactly once; the start and finish pair after
        // it plays a successful load.
        assertEquals(1, shadowOf(webView).reloadInvocations)
        client.onPageStarted(webView, campaignUrl, null)
        client.onPageFinished(webView, campaignUrl)
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals(View.INVISIBLE, reloadButton.visibility)
        assertEquals(View.INVISIBLE, progressBar.visibility)

        // An error for a URL other than the page shown leaves the error views hidden.
        client.onReceivedError(webView, -2, "unreachable", "http://localhost:8080/offer?content=1")
        assertEquals(View.INVISIBLE, reloadButton.visibility)
        assertEquals(View.INVISIBLE, errorMessage.visibility)
    }

    @Test
    fun backGoesBackInThePageHistoryThenLeaves() {
        val activity = launch()
        val webView = activity.webView()
        // Robolectric's WebView keeps no history of its own: the pages visited are handed to it.
        shadowOf(webView).pushEntryToHistory(campaignUrl)
        shadowOf(webView).pushEntryToHistory("http://localhost:8080/page?id=2")

        // With two entries, back goes to the earlier page instead of closing.
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertEquals(campaignUrl, webView.originalUrl)
        assertFalse(activity.isFinishing)

        activity.onBackPressed()
        // With one entry left, back finishes the activity.
        assertTrue(activity.isFinishing)
    }
}
