/*
 * Runs a slot-machine screen whose columns of symbol cells scroll vertically under a tick loop
 * that fires every 30 ms. The grid is built once the window first gains focus, and from then on
 * the tick task acts on the shared state. In Spin it moves each column and speeds it up toward a
 * top speed. In Stop it slows the columns one at a time in index order and snaps each into place.
 * When the last column settles, the cells in the second row are compared pairwise, matches are
 * paid through the bet manager, and the spin button reappears.
 */
package com.tormevex.pltmgame.game

import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.tormevex.pltmgame.R
import com.tormevex.pltmgame.game.models.GameConfig
import com.tormevex.pltmgame.game.models.GameState
import com.tormevex.pltmgame.game.models.SlotCell
import com.tormevex.pltmgame.game.animation.CellAnimator
import com.tormevex.pltmgame.winstable.WinsTableActivity

class GameActivity : AppCompatActivity(), GameView {
    private val musicPlayer = MediaPlayer()
    private val betManager = BetManager(this)

    /**
     * One inner list per column, filled by layoutCells and kept ordered top to bottom;
     * shiftCellToTop rotates entries as cells wrap.
     */
    private val cells: ArrayList<ArrayList<FrameLayout>> = GameConfig.newCellGrid()
    /**
     * Per-column speed in pixels added to each cell's y on every tick; zero means the column is at
     * rest.
     */
    private val sectionSpeeds: ArrayList<Float> = GameConfig.initialSectionSpeeds()
    private var cellSize: Int = 0
    /**
     * Number of columns that have come to rest in the current stop phase; it is also the index of
     * the only column allowed to decelerate and settle next.
     */
    private var settledCount: Int = 0
    /**
     * Makes the grid get built on the first focus gain only, not on later ones.
     */
    private var focusHandled = false
    private var state = GameState.Idle
    val handler = Handler()

    /**
     * Created at construction but first run from layoutCells; it then reposts itself until
     * onDestroy removes it.
     */
    private var tickTask: Runnable = createTickTask()

    /**
     * Walks neighbouring pairs; when two share the same slot cell object, it pays that symbol once
     * per pair and records both views without duplicates. Example: A, A, B, A pays A once and
     * returns the first two views; A, A, A pays A twice and returns all three.
     */
    private fun collectWinningCells(visibleCells: List<View>): ArrayList<View> {
        val currentWinCells = ArrayList<View>()
        for (i in 0 until visibleCells.size - 1) {
            if (visibleCells[i].getTag(R.id.tag_slot_cell) === visibleCells[i + 1].getTag(R.id.tag_slot_cell)) {
                betManager.payWin(visibleCells[i].getTag(R.id.tag_slot_cell) as SlotCell)
                if (!currentWinCells.contains(visibleCells[i])) currentWinCells.add(visibleCells[i])
                if (!currentWinCells.contains(visibleCells[i + 1])) currentWinCells.add(visibleCells[i + 1])
            }
        }
        return currentWinCells
    }

    /**
     * Puts the wrapped cell just above the current top cell and makes it the first entry. Removing
     * the last entry relies on moveSection reporting the lowest cell in the list. A cellPos of -1
     * means nothing wrapped, so the callback is skipped too.
     */
    private fun shiftCellToTop(sectionPos: Int, cellPos: Int, onShifted: () -> Unit = {}) {
        if (cellPos != -1) {
            cells[sectionPos][cellPos].y = cells[sectionPos][0].y - cellSize
            cells[sectionPos].add(0, cells[sectionPos][cellPos])
            cells[sectionPos].removeAt(cells[sectionPos].size - 1)
            onShifted()
        }
    }

    private fun updateSpinButton(visible: Boolean) { //function makes a spin button spin or stop
        // With autoplay on, the button keeps its spin image and the spin ends by itself two
        // seconds later through finishSpin.
        if (isAutoplayChecked())
            Handler().postDelayed({ finishSpin() }, 2000)
        else
            findViewById<ImageView>(R.id.spin_button).setBackgroundResource(R.drawable.btn_stop)
        findViewById<ImageView>(R.id.spin_button).visibility = if (visible) VISIBLE else INVISIBLE
    }

    private fun resetSpinButton(visible: Boolean) {
        findViewById<ImageView>(R.id.spin_button).setBackgroundResource(R.drawable.btn_spin)
        findViewById<ImageView>(R.id.spin_button).visibility = if (visible) VISIBLE else INVISIBLE
    }

    /**
     * Returns true while the column is still speeding up, which updateSections uses to detect that
     * all columns are at top speed. Example with factor 2 and max 20: 3 becomes 6, then 12, then
     * is capped at 20, and later calls return false.
     */
    private fun updateSectionSpeed(i: Int): Boolean { //function changes speed for all cells in a section (used only on the stage of main spin)
        if (sectionSpeeds[i] != GameConfig.maxSpeed()) {
            sectionSpeeds[i] = Math.min(sectionSpeeds[i] * GameConfig.accelerationFactor(), GameConfig.maxSpeed())
            return true
        }
        return false
    }

    /**
     * Advances every cell by the column speed and returns the index of the last cell whose top has
     * reached the container bottom (cellSize times heightRatio), or -1 if none has.
     */
    private fun moveSection(i: Int): Int {
        var wrapPosition = -1
        for (j in 0 until GameConfig.rowCount()) {
            cells[i][j].y += sectionSpeeds[i]
            if (cells[i][j].y >= cellSize * GameConfig.heightRatio())
                wrapPosition = j
        }
        return wrapPosition
    }

    /**
     * Only the column at index settledCount slows, so columns stop in index order; the speed is
     * multiplied down and clamped at minSpeed.
     */
    private fun decelerateSection(i: Int) {
        if (settledCount == i && sectionSpeeds[i] >= GameConfig.minSpeed())
            sectionSpeeds[i] = Math.max(sectionSpeeds[i] * GameConfig.decelerationFactor(), GameConfig.minSpeed())
    }

    /**
     * Reached only from stopSections when a cell of this column wraps, so a column at minimum
     * speed comes to rest at a wrap. It flips each cell back to its resting image, stops the
     * column and advances settledCount, so the next column starts slowing on the same tick.
     */
    private fun settleSection(i: Int) {
        if (settledCount == i && sectionSpeeds[i] <= GameConfig.minSpeed()) {
            for (cell in cells[i]) {
                CellAnimator().animateFlipBack(cell.getChildAt(1), {
                    cell.getChildAt(1).visibility = INVISIBLE
                }, {
                    cell.getChildAt(0).visibility = VISIBLE
                })
            }
            sectionSpeeds[i] = 0f

            settledCount++
            for (j in 0 until GameConfig.rowCount()) {
                // Snaps each top down to a whole multiple of the cell size so the rows line up;
                // with cellSize 100, a y of 137.4 becomes 100.
                cells[i][j].y = (Math.floor(cells[i][j].y.toDouble() / cellSize) * cellSize).toFloat()
            }

            CellAnimator().bounceCells((GameConfig.settleDistanceDp() * resources.displayMetrics.density).toInt(), cells[i]) {}
            // Does nothing until settledCount reaches the column count.
            onAllSectionsStopped()
        }
    }

    private fun isAutoplayChecked() = findViewById<CheckBox>(R.id.autoplay_button).isChecked

    private fun playBackgroundMusic() {
        try {
            val afd = assets.openFd("backgroundMusic.mp3")
            musicPlayer.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            afd.close()
            musicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)
            musicPlayer.isLooping = true
            // Starts muted; onResume raises the volume once the activity is in the foreground.
            musicPlayer.setVolume(0f, 0f)
            musicPlayer.prepare()
            musicPlayer.start()
        } catch (e: Exception) {

        }
    }

    /**
     * Needs betManager to allow a bet; otherwise only a toast is shown and the state is left
     * unchanged.
     */
    private fun trySpin() {
        if (betManager.canBet()) {
            findViewById<CheckBox>(R.id.autoplay_button).isEnabled = false
            // Hides the button while the columns speed up; updateSections shows it again once
            // every column is at top speed.
            updateSpinButton(false)
            state = GameState.Spin
            betManager.placeBet()
            resetSectionSpeeds()
            // After 200 ms, every cell switches to its second image for the spin.
            Handler().postDelayed({
                for (section in cells) {
                    for (cell in section) {
                        CellAnimator().animateFlip(cell.getChildAt(1)) {
                            cell.getChildAt(0).visibility = INVISIBLE
                            cell.getChildAt(1).visibility = VISIBLE
                        }
                    }
                }
            }, 200)
        } else {
            Toast.makeText(this, getString(R.string.error_not_enough_cash), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Gives lower-index columns higher start speeds: with three columns they start at 3, 2 and 1
     * pixels per tick.
     */
    private fun resetSectionSpeeds() {
        for (i in 0 until sectionSpeeds.size)
            sectionSpeeds[i] = (sectionSpeeds.size - i) * 1f
    }

    /**
     * Moves the tick loop into the stop phase and restarts the settle count at the first column;
     * the button stays hidden until onAllSectionsStopped shows it.
     */
    private fun finishSpin() {
        findViewById<CheckBox>(R.id.autoplay_button).isEnabled = true
        resetSpinButton(false)
        settledCount = 0
        state = GameState.Stop
    }

    private fun layoutCells() { //function puts a cells to their permanent locations
        val padding = resources.getDimensionPixelSize(R.dimen.slots_padding)
        val paddingWithMargins = padding * 2


        val margin = resources.getDimensionPixelSize(R.dimen.cell_margin)
        val containerWidth = findViewById<FrameLayout>(R.id.cells_background_layout).width - paddingWithMargins
        // Each column is one cell wide; for example, a 960-pixel container with five columns gives
        // 192-pixel cells.
        cellSize = Math.floor((containerWidth / GameConfig.columnCount()).toDouble()).toInt()

        // The container is heightRatio cells tall, rounded up to whole pixels.
        val layoutHeight = Math.ceil((cellSize * GameConfig.heightRatio()).toDouble()).toInt()
        findViewById<FrameLayout>(R.id.cells_background_layout).layoutParams.height = paddingWithMargins + layoutHeight
        findViewById<FrameLayout>(R.id.cells_layout).layoutParams.width = containerWidth
        findViewById<FrameLayout>(R.id.cells_layout).layoutParams.height = layoutHeight
        findViewById<FrameLayout>(R.id.cells_layout).x = padding.toFloat()
        findViewById<FrameLayout>(R.id.cells_layout).y = padding.toFloat()

        // Each column gets its own shuffle of row indices, so no slot cell index repeats within
        // one column.
        val randomCellList = (0 until GameConfig.rowCount()).toMutableList()
        for (i in cells.indices) {
            randomCellList.shuffle()
            for (j in 0 until GameConfig.rowCount()) {
                val cell = FrameLayout(this)
                findViewById<FrameLayout>(R.id.cells_layout).addView(cell)
                cell.layoutParams.height = cellSize
                cell.layoutParams.width = cellSize
                cell.x = i.toFloat() * cellSize
                cell.y = j.toFloat() * cellSize
                val slotCell = GameConfig.slotCells()[randomCellList[j]]
                cell.setTag(R.id.tag_slot_cell, slotCell)

                // Child 0 is the resting image and child 1 the spinning image; other methods
                // address them by these positions, so the order of addView matters.
                val normalImage = ImageView(this)
                cell.addView(normalImage)
                Glide.with(this).load(slotCell.imageResId()).into(normalImage)
                normalImage.layoutParams.height = cellSize
                normalImage.layoutParams.width = cellSize
                normalImage.setPadding(margin, margin, margin, margin)
                normalImage.x = 0f
                normalImage.y = 0f

                val flippedImage = ImageView(this)
                cell.addView(flippedImage)
                Glide.with(this).load(slotCell.imageResId()).into(flippedImage)
                flippedImage.layoutParams.height = cellSize
                flippedImage.layoutParams.width = cellSize
                flippedImage.setPadding(margin, margin, margin, margin)
                flippedImage.x = 0f
                flippedImage.y = 0f
                flippedImage.visibility = INVISIBLE

                cells[i].add(cell)
            }
        }

        findViewById<FrameLayout>(R.id.cells_background_layout).visibility = View.VISIBLE

        // Starts the tick loop only now, because it reads cellSize and the filled grid.
        tickTask.run()
    }

    private fun createTickTask(): Runnable {
        return object : Runnable {
            override fun run() {
                // The loop keeps running after all columns settle; in Stop with every speed at
                // zero, nothing moves and no column matches settledCount.
                when (state) {
                    GameState.Spin -> updateSections()
                    GameState.Stop -> stopSections()
                    else -> {}
                }
                handler.postDelayed(this, 30)
            }
        }
    }

    private fun updateSections() {
        var spinComplete = true
        for (i in 0 until cells.size) {
            shiftCellToTop(i, moveSection(i))
            if (updateSectionSpeed(i))
                spinComplete = false
        }

        // spinComplete stays true only if no column changed speed on this tick, that is, all are
        // at maxSpeed.
        if (spinComplete && !isAutoplayChecked()) {
            findViewById<ImageView>(R.id.spin_button).visibility = View.VISIBLE
        }
    }

    private fun stopSections() {
        for (i in 0 until cells.size) {
            // Settling is tried only when a cell wraps, and before deceleration, so a column that
            // has just settled is not slowed again.
            shiftCellToTop(i, moveSection(i)) {
                settleSection(i)
            }
            decelerateSection(i)
        }
    }

    private fun onAllSectionsStopped() {
        if (settledCount == cells.size) {
            state = GameState.Stop

            val visibleCells = getVisibleCells()
            val winningCells: List<View> = collectWinningCells(visibleCells)

            if (winningCells.isEmpty()) {
                resetSpinButton(true)
            } else {
                CellAnimator().animateWinners(winningCells) {
                    resetSpinButton(true)
                }
            }
        }
    }

    /**
     * After snapping, the cell whose top lies between half a cell and one and a half cells down is
     * the second row, so the result lists those cells in column order.
     */
    private fun getVisibleCells(): ArrayList<FrameLayout> {
        val visibleCells = ArrayList<FrameLayout>()
        for (i in 0 until cells.size) {
            val visiblePositions = ArrayList<Int>()
            for (j in 0 until GameConfig.rowCount()) {
                if (cells[i][j].y > cellSize * 0.5f && cells[i][j].y < cellSize * 1.5f)
                    visiblePositions.add(j)
            }
            for (position in visiblePositions) {
                visibleCells.add(cells[i][position])
            }
        }
        return visibleCells
    }

    override fun showMoney(amount: Int) {
        findViewById<TextView>(R.id.money_view).text = "$" + amount.toString()
    }

    override fun showBet(amount: Int) {
        findViewById<TextView>(R.id.bet_view).text = "$" + amount.toString()
    }

    /**
     * The grid container stays invisible until layoutCells has sized it and created the cells.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game)
        window.setFlags(FLAG_FULLSCREEN, FLAG_FULLSCREEN)
        findViewById<FrameLayout>(R.id.cells_background_layout).visibility = INVISIBLE
        betManager.init()

        // While spinning, the button ends the spin; otherwise it starts a new one.
        findViewById<ImageView>(R.id.spin_button).setOnClickListener {
            when (state) {
                GameState.Stop, GameState.Idle -> trySpin()
                GameState.Spin -> finishSpin()
            }
        }

        findViewById<ImageView>(R.id.increase_bet_button).setOnClickListener {
            betManager.increaseBet()
        }

        findViewById<ImageView>(R.id.decrease_bet_button).setOnClickListener {
            betManager.decreaseBet()
        }

        findViewById<ImageView>(R.id.menu_button).setOnClickListener {
            startActivity(Intent(this, WinsTableActivity::class.java))
        }

        playBackgroundMusic()
    }

    override fun onDestroy() {
        // Stops the tick loop before releasing the player, so no tick runs against a destroyed
        // activity.
        handler.removeCallbacks(tickTask)
        musicPlayer.release()
        super.onDestroy()
    }

    override fun onPause() {
        musicPlayer.setVolume(0f, 0f)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        musicPlayer.setVolume(0.2f, 0.2f)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && !focusHandled) {
            focusHandled = true
            // Posted to the root view so that layoutCells runs after layout, when the container
            // width is known.
            findViewById<ConstraintLayout>(R.id.root_view).post {
                layoutCells()
            }
        }
    }
}
