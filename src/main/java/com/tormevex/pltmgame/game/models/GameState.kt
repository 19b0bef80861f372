/*
 * Game states Idle, Spin and Stop, in that ordinal order.
 */
package com.tormevex.pltmgame.game.models

enum class GameState {
    Idle,
    Spin,
    Stop
}
