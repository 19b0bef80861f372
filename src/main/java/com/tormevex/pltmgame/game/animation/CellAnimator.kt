/*
 * Every effect goes through one helper that sets the duration, attaches the end callback and
 * starts; group effects wrap one animator per cell in an AnimatorSet. Flip-back chains two
 * half-length steps and calls onTurned between them.
 */
package com.tormevex.pltmgame.game.animation

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.view.View

/**
 * View animations of the reels' cells; each runs its callbacks when it is done. Each is an animator
 * of its own, so a cell that bounces and pulses at once keeps both.
 */
class CellAnimator {

    fun animateFlip(view: View, onEnd: () -> Unit) {
        // Animates from the view's current rotation to 180 degrees over the full 300 ms.
        start(ObjectAnimator.ofFloat(view, View.ROTATION_X, 180f), FLIP_DURATION, onEnd)
    }

    fun animateFlipBack(view: View, onTurned: () -> Unit, onEnd: () -> Unit) {
        // Each half takes 150 ms; onTurned runs at 90 degrees, when the view is edge-on, so
        // anything it changes on the view is not seen turning.
        start(ObjectAnimator.ofFloat(view, View.ROTATION_X, 90f), FLIP_DURATION / 2) {
            onTurned()
            start(ObjectAnimator.ofFloat(view, View.ROTATION_X, 0f), FLIP_DURATION / 2, onEnd)
        }
    }

    fun bounceCells(distancePx: Int, cells: List<View>, onEnd: () -> Unit) {
        start(together(cells) {
            // Three keyframes start and end at the current offset, so the cell dips by distancePx
            // and comes back; a negative distance bounces upward.
            ObjectAnimator.ofFloat(it, View.TRANSLATION_Y, it.translationY, it.translationY + distancePx, it.translationY)
        }, BOUNCE_DURATION, onEnd)
    }

    fun animateWinners(cells: List<View>, onEnd: () -> Unit) {
        start(together(cells) {
            ObjectAnimator.ofPropertyValuesHolder(it,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, PULSE_SCALE, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, PULSE_SCALE, 1f))
        }, PULSE_DURATION, onEnd)
    }

    private fun together(cells: List<View>, animator: (View) -> Animator) =
        AnimatorSet().apply { playTogether(cells.map(animator)) }

    /**
     * On an AnimatorSet this duration overrides every child's own duration.
     */
    private fun start(animator: Animator, duration: Long, onEnd: () -> Unit) {
        animator.duration = duration
        animator.addListener(object : AnimatorListenerAdapter() {
            // Android also calls onAnimationEnd after a cancel, so onEnd runs whether the
            // animation completed or was cancelled.
            override fun onAnimationEnd(animation: Animator) = onEnd()
        })
        animator.start()
    }

    companion object {
        private const val FLIP_DURATION = 300L
        private const val BOUNCE_DURATION = 200L
        private const val PULSE_DURATION = 500L
        private const val PULSE_SCALE = 1.2f
    }
}
