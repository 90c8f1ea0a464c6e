/*
 * A Scroller that multiplies the duration of every scroll started through the five-argument
 * startScroll by a factor. The factor starts at 1.0, which leaves durations unchanged.
 */
package com.cv.hatyaiwit.app.library.helper

import android.content.Context
import android.view.animation.Interpolator
import android.widget.Scroller

class ScrollerCustomDuration : Scroller {
    private var mScrollFactor = 1.0

    constructor(context: Context) : super(context) {}
    constructor(context: Context, interpolator: Interpolator) : super(context, interpolator) {}
    constructor(context: Context, interpolator: Interpolator, flywheel: Boolean) : super(
        context,
        interpolator,
        flywheel
    ) {
    }

    fun setScrollDurationFactor(scrollFactor: Double) {
        mScrollFactor = scrollFactor
    }

    // Scales the requested scroll duration by the configured factor
    override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
        // For example, 250 ms with a factor of 2.5 becomes 625 ms. toInt truncates any fraction.
        super.startScroll(startX, startY, dx, dy, (duration * mScrollFactor).toInt())
    }
}
