/*
 * Robolectric tests of the slot screen. Each test builds GameActivity, taps its buttons and moves
 * the paused main looper forward in fixed steps, so every spin runs on simulated time. They check
 * the starting money and bet, the bet limits, the charge for a spin and its refusal when money
 * runs short, where the reels come to rest and what the middle row pays, the autoplay stop time,
 * the wins table and the music player's lifecycle.
 */
package com.tormevex.pltmgame.game

import android.media.MediaPlayer
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.tormevex.pltmgame.R
import com.tormevex.pltmgame.game.models.GameConfig
import com.tormevex.pltmgame.game.models.SlotCell
import com.tormevex.pltmgame.winstable.WinsTableActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GameActivityTest {

    // Started with the plain intent that the launcher sends, then given the window focus that builds the reels.
    private fun startGame(): GameActivity {
        val activity = Robolectric.buildActivity(GameActivity::class.java).setup().windowFocusChanged(true).get()
        // idle(0) runs the tasks already due, such as posts made while the reels were built,
        // without moving the clock.
        idle(0)
        return activity
    }

    /**
     * idleFor moves the looper's clock forward by millis and runs every task due within that span;
     * Robolectric's clock moves only through calls like this.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun GameActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun GameActivity.click(id: Int) = findViewById<View>(id).performClick()

    // Ticks until the spin button shows again.
    private fun GameActivity.idleUntilSpinButtonShows() {
        // Steps of 30 ms match the reel tick; the cap of 30 s of simulated time makes a reel that
        // never stops fail the assertion instead of hanging the test.
        var waited = 0
        do {
            idle(30)
            waited += 30
        } while (findViewById<View>(R.id.spin_button).visibility != View.VISIBLE && waited < 30_000)
        assertEquals(View.VISIBLE, findViewById<View>(R.id.spin_button).visibility)
    }

    @Test
    fun screenShowsMoneyBetAndTheReels() {
        val activity = startGame()

        // The starting 1000 and 10 from BetManager, shown with a dollar sign.
        assertEquals("$1000", activity.text(R.id.money_view))
        assertEquals("$10", activity.text(R.id.bet_view))
        // Each column holds one view per symbol: 5 columns by 5 symbols gives 25 cells.
        assertEquals(GameConfig.columnCount() * GameConfig.rowCount(), activity.findViewById<FrameLayout>(R.id.cells_layout).childCount)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.cells_background_layout).visibility)
        // Glide decodes each symbol off the main thread, then posts it.
        val firstImage = (activity.findViewById<FrameLayout>(R.id.cells_layout).getChildAt(0) as FrameLayout).getChildAt(0) as ImageView
        // Real time must pass as well, since the decode thread is not moved by the looper clock;
        // the loop gives up after about 100 tries.
        var waited = 0
        while (firstImage.drawable == null && waited++ < 100) {
            Thread.sleep(10)
            idle(0)
        }
        assertNotNull(firstImage.drawable)
    }

    @Test
    fun spinTakesTheBetUntilTheMoneyRunsOut() {
        val activity = startGame()
        // The first tap starts a spin and takes the $10 bet, and the autoplay box stays disabled
        // while the reels run.
        activity.click(R.id.spin_button)
        assertEquals("$990", activity.text(R.id.money_view))
        assertFalse(activity.findViewById<CheckBox>(R.id.autoplay_button).isEnabled)

        activity.click(R.id.spin_button)
        repeat(9) { activity.click(R.id.increase_bet_button) }
        // Nine start-and-stop pairs at the $100 bet take $900 with no idling in between, leaving
        // 990 - 900 = 90.
        repeat(9) {
            activity.click(R.id.spin_button)
            activity.click(R.id.spin_button)
        }
        assertEquals("$90", activity.text(R.id.money_view))

        // $90 is below the $100 bet, so the spin is refused with a toast, nothing is taken, and
        // the autoplay box is enabled.
        activity.click(R.id.spin_button)
        assertEquals(activity.getString(R.string.error_not_enough_cash), ShadowToast.getTextOfLatestToast())
        assertEquals("$90", activity.text(R.id.money_view))
        assertTrue(activity.findViewById<CheckBox>(R.id.autoplay_button).isEnabled)
    }

    @Test
    fun tapStopsTheReelsOnWholeRowsAndPaysTheMiddleRow() {
        val activity = startGame()
        activity.click(R.id.spin_button)
        activity.idleUntilSpinButtonShows()
        // Only one bet is taken, so this second tap on the same button stops the spin instead of
        // starting another; the final second of idling lets the reels settle and the win be paid.
        activity.click(R.id.spin_button)
        activity.idleUntilSpinButtonShows()
        idle(1000)

        val cells = activity.findViewById<FrameLayout>(R.id.cells_layout).let { layout -> (0 until layout.childCount).map { layout.getChildAt(it) } }
        val cellSize = cells[0].layoutParams.height
        // Every cell's y is a whole multiple of the cell size, so no reel rests between rows.
        assertTrue(cells.all { it.y % cellSize == 0f })
        // Row y = cellSize is the middle of the three visible rows; its cells are read left to
        // right by x and mapped to symbols through their tags.
        val middleRow = cells.filter { it.y == cellSize.toFloat() }.sortedBy { it.x }.map { it.getTag(R.id.tag_slot_cell) as SlotCell }
        assertEquals(GameConfig.columnCount(), middleRow.size)
        // Each adjacent pair of the same instance pays bet 10 times the multiplier: star, star,
        // star, circle, square pays 10×20 + 10×20 = 400.
        val won = (0 until middleRow.size - 1).filter { middleRow[it] === middleRow[it + 1] }.sumOf { 10 * middleRow[it].winMultiplier() }
        assertEquals("$" + (990 + won), activity.text(R.id.money_view))
    }

    @Test
    fun betChangesWithinItsBounds() {
        val activity = startGame()
        // Decreasing at the minimum keeps $10; ten increases from $20 stop at $100 instead of
        // reaching $120.
        activity.click(R.id.decrease_bet_button)
        assertEquals("$10", activity.text(R.id.bet_view))
        activity.click(R.id.increase_bet_button)
        assertEquals("$20", activity.text(R.id.bet_view))
        repeat(10) { activity.click(R.id.increase_bet_button) }
        assertEquals("$100", activity.text(R.id.bet_view))
    }

    @Test
    fun autoplayStopsTheSpinAfterTwoSeconds() {
        val activity = startGame()
        val autoplay = activity.findViewById<CheckBox>(R.id.autoplay_button)
        autoplay.isChecked = true
        activity.click(R.id.spin_button)

        // The spin ends itself: the box comes back once the 2 s stop has run, with no tap.
        val spunAt = SystemClock.uptimeMillis()
        while (!autoplay.isEnabled && SystemClock.uptimeMillis() - spunAt < 5000) idle(30)
        // The box must be re-enabled between 2 and 3 s after the tap, checked in 30 ms steps.
        assertTrue(SystemClock.uptimeMillis() - spunAt in 2000..3000)
        activity.idleUntilSpinButtonShows()
    }

    @Test
    fun menuButtonOpensTheWinsTable() {
        val activity = startGame()
        activity.click(R.id.menu_button)
        val intent = shadowOf(activity).nextStartedActivity
        // The table is built from the very intent the menu tap sent.
        val table = Robolectric.buildActivity(WinsTableActivity::class.java, intent).setup().get()
            .findViewById<LinearLayout>(R.id.wins_table)

        assertEquals(GameConfig.slotCells().size, table.childCount)
        GameConfig.slotCells().forEachIndexed { i, slotCell ->
            val row = table.getChildAt(i) as LinearLayout
            // createdFromResId names the drawable that filled the image, so rows must follow
            // GameConfig's order.
            assertEquals(slotCell.imageResId(), shadowOf((row.getChildAt(0) as ImageView).drawable).createdFromResId)
            assertEquals("x" + slotCell.winMultiplier(), (row.getChildAt(1) as TextView).text.toString())
        }
    }

    @Test
    fun musicLoopsMutedUntilResumeMutedOnPauseAndReleasedOnDestroy() {
        // Every media source reports 1000 ms and no preparation delay, so the player can play as
        // soon as it is created.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val players = ArrayList<Pair<MediaPlayer, ShadowMediaPlayer>>()
        // Records each player as it is created; single() fails unless the activity made exactly
        // one.
        ShadowMediaPlayer.setCreateListener { player, shadow -> players.add(Pair(player, shadow)) }
        // Only create runs here, so the first checks see the player before start and resume.
        val controller = Robolectric.buildActivity(GameActivity::class.java).create()
        val (player, shadow) = players.single()

        assertTrue(player.isPlaying)
        assertTrue(player.isLooping)
        // The player is already playing and looping after create, but at volume 0 until resume
        // raises it to 0.2; pause sets it back to 0.
        assertEquals(0f, shadow.leftVolume)
        controller.start().resume()
        assertEquals(0.2f, shadow.leftVolume)
        controller.pause()
        assertEquals(0f, shadow.rightVolume)
        controller.stop().destroy()
        // END is the state a player enters after release(), so destroy must release it.
        assertEquals(ShadowMediaPlayer.State.END, shadow.state)
    }
}
