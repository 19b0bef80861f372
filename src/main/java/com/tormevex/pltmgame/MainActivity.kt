/*
 * The launcher runs the SDK's campaign loader before the base activity's onCreate, and overrides
 * only the fallback step, where it hands over to the game.
 */
package com.tormevex.pltmgame

import android.content.Intent
import android.os.Bundle
import com.selrelio.rediradvertminsdk.CampaignUrlLoader
import com.selrelio.rediradvertminsdk.WebAdvertActivity
import com.tormevex.pltmgame.game.GameActivity

/**
 * The launcher: shows the campaign page from the manifest's ads.campaign.url, or the game when
 * there is nothing to show.
 */
class MainActivity : WebAdvertActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        CampaignUrlLoader(this).loadAdvertUrl("")
        super.onCreate(savedInstanceState)
    }

    override fun showFallback() {
        // Finishing here keeps the launcher off the back stack, so back from the game leaves the
        // app instead of reopening this screen.
        startActivity(Intent(this, GameActivity::class.java))
        finish()
    }
}
