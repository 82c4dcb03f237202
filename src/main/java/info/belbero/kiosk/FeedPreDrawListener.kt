/*
 * Runs once, just before the frame is drawn after MainActivity.change has rebuilt the feed, and
 * animates the difference between the old and new layouts. The caller captures `before` first,
 * mapping each stable id to its rectangle in `frame` coordinates. For each id that also exists
 * now, the view is moved and scaled back to where it was, then animated to its new place.
 * Afterwards the hero gets its own entrance: a pop-in for a newly shown mark, or a fade-in when it
 * returns to idle.
 */
package info.belbero.kiosk

import android.graphics.RectF
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * Despues de un diseno del feed con identificadores estables, compara la
 * geometria anterior con la nueva y anima solo las posiciones relevantes.
 * Las novedades se dejan aparecer; los cambios visibles de estado se canalizan
 * desde el hero hacia su posicion en el feed.
 */
class FeedPreDrawListener(
    private val frame: FrameLayout,
    private val activity: MainActivity,
    private val before: Map<String, RectF>,
    private val heroWasIdle: Boolean
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        // Removing itself first makes the listener run only once. Otherwise, every later frame
        // would reapply the starting offsets and the rows would keep jumping.
        frame.viewTreeObserver.removeOnPreDrawListener(this)
        var ranked = 0
        val hero = activity.hero
        val heroCard = hero?.card

        activity.feedViews().forEach { (id, view) ->
            val old = before[id] ?: return@forEach
            val now = activity.rectIn(frame, view)
            // The hero card is skipped here because its appearance is handled by the fade and
            // scale block below.
            if (view === heroCard) return@forEach
            val dx = old.centerX() - now.centerX()
            val dy = old.centerY() - now.centerY()
            // The smaller of the two ratios keeps the aspect ratio. For example, an old size of
            // 600x400 and a new size of 300x250 give min(2, 1.6) = 1.6.
            val scale = minOf(old.width() / now.width(), old.height() / now.height())
            // Moves under 2 px on both axes with under 2% scale change are not animated, so a
            // stable row does not twitch.
            if (abs(dx) < 2f && abs(dy) < 2f && abs(scale - 1f) < 0.02f) return@forEach
            // A row that was more than 1.6 times wider before is taken to be arriving from the
            // hero card. For example, 600 px wide before and 300 px now gives 600 > 480.
            val fromHero = old.width() > now.width() * 1.6f

            // Cancelling an earlier run keeps its end values from overriding the offsets set
            // below.
            view.animate().cancel()
            view.pivotX = now.width() / 2f
            view.pivotY = now.height() / 2f
            view.translationX = dx
            view.translationY = dy
            view.scaleX = scale
            view.scaleY = scale
            // Ordinary moves are staggered by 25 ms each in feed order (0, 25, 50 ms…), and
            // `ranked` only counts those moves. A row coming from the hero starts at once and
            // takes 650 ms instead of 480 ms.
            view.animate().translationX(0f).translationY(0f).scaleX(1f).scaleY(1f)
                .setStartDelay(if (fromHero) 0L else ranked++ * 25L)
                .setDuration(if (fromHero) 650L else 480L)
                .setInterpolator(activity.flightEase)
                .withLayer()
                .start()
        }

        activity.hero?.let {
            when {
                // The result is visible and its id was not on screen before, so this is a new
                // mark. It fades in from 88% size with a slight overshoot after 140 ms. A result
                // that only refreshes an already shown scan does not pop again.
                it.result.visibility == View.VISIBLE && !before.containsKey(it.shownId) -> {
                    it.result.alpha = 0f
                    it.result.scaleX = 0.88f
                    it.result.scaleY = 0.88f
                    it.result.animate().alpha(1f).scaleX(1f).scaleY(1f)
                        .setStartDelay(140L).setDuration(420L)
                        .setInterpolator(OvershootInterpolator(1.1f))
                        .withLayer()
                        .start()
                }
                // The hero went from showing a mark to idle, so the idle content fades in after
                // 300 ms. This gives the departing row time to start its flight.
                it.idle.visibility == View.VISIBLE && !heroWasIdle -> {
                    it.idle.alpha = 0f
                    it.idle.animate().alpha(1f).setStartDelay(300L).setDuration(360L).start()
                }
            }
        }
        // Returning true lets this frame draw with the starting offsets already applied.
        return true
    }

}
