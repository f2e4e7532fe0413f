package ai.zalvitor.voicechat

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class FrequencySpectrumView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var spectrumData: FloatArray? = null
    private val barPaint = Paint().apply {
        color = Color.parseColor("#00AAFF")
        style = Paint.Style.FILL
    }

    fun updateSpectrum(bands: FloatArray) {
        // Kept by reference like AudioVisualizerView; processBuffer returns a fresh array each time.
        spectrumData = bands
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val data = spectrumData ?: return
        val maxBand = data.maxOrNull() ?: return
        if (maxBand <= 0f) return

        // One bar per band, the loudest band filling the view's height.
        val barWidth = width.toFloat() / data.size
        for (i in data.indices) {
            val barHeight = data[i] / maxBand * height
            canvas.drawRect(i * barWidth + 1f, height - barHeight, (i + 1) * barWidth - 1f, height.toFloat(), barPaint)
        }
    }

    fun clear() {
        spectrumData = null
        invalidate()
    }
}
