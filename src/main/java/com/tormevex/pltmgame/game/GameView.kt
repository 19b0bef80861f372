/*
 * BetManager's display side, called with each new money and bet total.
 */
package com.tormevex.pltmgame.game

interface GameView {
    fun showMoney(amount: Int)

    fun showBet(amount: Int)
}
