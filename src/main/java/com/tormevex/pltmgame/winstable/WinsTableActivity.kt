/*
 * Builds the table in code: one horizontal row per symbol, in GameConfig's list order, each
 * appended to the wins_table layout.
 */
package com.tormevex.pltmgame.winstable

import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.tormevex.pltmgame.R
import com.tormevex.pltmgame.game.models.GameConfig

/**
 * What a winning pair of each symbol pays, as a multiple of the bet.
 */
class WinsTableActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wins_table)
        val table = findViewById<LinearLayout>(R.id.wins_table)
        for (slotCell in GameConfig.slotCells()) {
            val row = LinearLayout(this)
            row.gravity = Gravity.CENTER_VERTICAL
            // Image first, label second; the menu test reads each row's children by these
            // positions.
            row.addView(ImageView(this).apply { setImageResource(slotCell.imageResId()) })
            row.addView(TextView(this).apply {
                // The multiplier with an x before it, e.g. x20 for the star.
                text = "x" + slotCell.winMultiplier()
                setTextColor(Color.WHITE)
                textSize = 24f
            })
            table.addView(row)
        }
    }
}
