/*
 * A plain class, so equality is identity; GameConfig keeps one instance per symbol.
 */
package com.tormevex.pltmgame.game.models

/**
 * One symbol of the reels: its image, and the multiple of the bet that a winning pair of it pays.
 */
class SlotCell(private val imageResId: Int, private val winMultiplier: Int) {

    fun imageResId() = imageResId

    fun winMultiplier() = winMultiplier
}
