/*
 * Passes only user-made slider changes on, raised to at least 5. Changes made in code are ignored.
 */
package info.belbero.kiosk

import android.widget.SeekBar

class SliderChangeListener(private val onChange: (Int) -> Unit) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) onChange(progress.coerceAtLeast(5))
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) = Unit

    override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
}
