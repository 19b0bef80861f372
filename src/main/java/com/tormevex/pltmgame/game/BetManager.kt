/*
 * init shows the opening 1000 and 10 before any change. placeBet subtracts with no balance check,
 * so callers test canBet first, and payWin adds a multiple of the current bet.
 */
package com.tormevex.pltmgame.game

import com.tormevex.pltmgame.game.models.SlotCell

/**
 * Money and bet, kept in memory; every change is shown at once through the view.
 */
class BetManager(private val view: GameView) {
    private var money = START_MONEY
    private var bet = MIN_BET

    fun init() {
        view.showMoney(money)
        view.showBet(bet)
    }

    fun canBet() = money >= bet

    fun placeBet() {
        money -= bet
        view.showMoney(money)
    }

    fun increaseBet() {
        bet = Math.min(bet + BET_STEP, MAX_BET)
        view.showBet(bet)
    }

    fun decreaseBet() {
        bet = Math.max(bet - BET_STEP, MIN_BET)
        view.showBet(bet)
    }

    fun payWin(cell: SlotCell) {
        // A bet of 10 on the triangle (multiplier 5) adds 50; the stake itself was already taken
        // by placeBet.
        money += bet * cell.winMultiplier()
        view.showMoney(money)
    }

    companion object {
        private const val START_MONEY = 1000
        private const val MIN_BET = 10
        private const val MAX_BET = 100
        private const val BET_STEP = 10
    }
}
