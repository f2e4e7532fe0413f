/*
 * Draws the latest amplitude array as a polyline spanning the view's width, centered on a grey
 * horizontal midline. updateWaveform stores the array and requests a redraw, onDraw rebuilds the
 * reused path from it each time, and clear drops the data so only the midline remains.
 */
package ai.zalvitor.voicechat

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

class AudioVisualizerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var waveformData: FloatArray? = null
    private val waveformPaint = Paint().apply {
        color = Color.parseColor("#00FF00")
        strokeWidth = 2f
        style = Paint.Style.STROKE
        isAntiAlias = true
    }
    
    private val centerLinePaint = Paint().apply {
        color = Color.parseColor("#333333")
        strokeWidth = 1f
        style = Paint.Style.STROKE
    }
    
    private val waveformPath = Path()

    fun updateWaveform(amplitudes: FloatArray) {
        // Keeps the caller's array itself, so any change the caller makes to it later shows up on
        // the next draw.
        waveformData = amplitudes
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        
        val width = width.toFloat()
        val height = height.toFloat()
        val centerY = height / 2
        
        // Draw center line
        canvas.drawLine(0f, centerY, width, centerY, centerLinePaint)
        
        waveformData?.let { data ->
            if (data.isEmpty()) return
            
            waveformPath.reset()
            // A 1000-wide view with 1000 points gives 1 px per point; the last point lands at x =
            // 999, just short of the right edge.
            val stepX = width / data.size
            
            // Scale amplitude to fit within view
            val scaleY = height * 0.4f // Use 40% of height for waveform
            
            // Start at the first sample
            waveformPath.moveTo(0f, centerY - (data[0] * scaleY))
            
            // Draw waveform
            for (i in 1 until data.size) {
                val x = i * stepX
                // A value of 1.0 in a 400-px view sits 160 px above the centre line; values beyond
                // ±1 draw past that 40% band.
                val y = centerY - (data[i] * scaleY)
                waveformPath.lineTo(x, y)
            }
            
            canvas.drawPath(waveformPath, waveformPaint)
        }
    }
    
    fun clear() {
        waveformData = null
        invalidate()
    }
}
