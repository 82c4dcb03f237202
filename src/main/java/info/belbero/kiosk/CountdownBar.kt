/*
 * Draws a rounded progress bar that empties as a deadline nears. run takes the end time on the
 * elapsed-realtime clock and the full duration, then a self-reposting runnable redraws every 50 ms
 * until that time. onDraw recomputes the remaining fraction each frame, and stop cancels the loop
 * and empties the bar.
 */
package info.belbero.kiosk

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.view.View

// Barra de cuenta regresiva; se redibuja cada 50 ms hasta que vence.
internal class CountdownBar(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val track = Paint(Paint.ANTI_ALIAS_FLAG)
    private var until = 0L
    private var total = 1L
    var color = 0xFF00FF00.toInt()
        set(value) {
            field = value
            paint.color = value
            track.color = value
            track.alpha = 40
            invalidate()
        }
    private val tick = object : Runnable {
        override fun run() {
            invalidate()
            if (SystemClock.elapsedRealtime() < until) postDelayed(this, 50L)
        }
    }

    fun run(untilAt: Long, totalMs: Long) {
        until = untilAt
        total = totalMs
        // Removing first keeps repeated run calls from stacking several 50 ms loops.
        removeCallbacks(tick)
        post(tick)
    }

    fun stop() {
        removeCallbacks(tick)
        until = 0L
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val radius = height / 2f
        canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), radius, radius, track)
        // E.g. 1500 ms left of 3000 gives 0.5; once past the end the value is negative and clamps
        // to 0, so nothing is filled.
        val progress = ((until - SystemClock.elapsedRealtime()).toFloat() / total).coerceIn(0f, 1f)
        if (progress > 0f) {
            canvas.drawRoundRect(0f, 0f, width * progress, height.toFloat(), radius, radius, paint)
        }
    }
}
