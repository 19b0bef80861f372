/*
 * Fixed settings shared by the reels, the wins table and the tests: five symbols with their
 * multipliers, a grid of five columns with one row per symbol, and speed limits and factors. The
 * grid and speed lists are new on every call, holding one empty list or one speed of 0 per column.
 */
package com.tormevex.pltmgame.game.models

import android.widget.FrameLayout
import com.tormevex.pltmgame.R

object GameConfig {
    // Made once: wins match cells by identity, so every call gives the same instances.
    private val slotCells = listOf(
        SlotCell(R.drawable.symbol_circle, 2),
        SlotCell(R.drawable.symbol_square, 3),
        SlotCell(R.drawable.symbol_triangle, 5),
        SlotCell(R.drawable.symbol_diamond, 10),
        SlotCell(R.drawable.symbol_star, 20)
    )

    // One section (reel) per column.
    fun columnCount() = 5

    // Cells per reel; at least 4 are needed for a cell to wrap while three rows show.
    fun rowCount() = slotCells.size

    // Three rows show, the middle one pays.
    fun heightRatio() = 3

    fun slotCells() = slotCells

    /**
     * Five empty column lists, one per reel, for the caller to fill with that column's cell views.
     */
    fun newCellGrid() = ArrayList<ArrayList<FrameLayout>>().apply { repeat(columnCount()) { add(ArrayList()) } }

    fun initialSectionSpeeds() = ArrayList<Float>().apply { repeat(columnCount()) { add(0f) } }

    // Pixels a 30 ms tick, below the smallest cell size.
    fun maxSpeed() = 30f

    fun minSpeed() = 5f

    fun accelerationFactor() = 1.1f

    fun decelerationFactor() = 0.9f

    fun settleDistanceDp() = 8
}
