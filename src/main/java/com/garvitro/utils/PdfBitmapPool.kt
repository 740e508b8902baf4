/*
 * Caches rendered pages in bitmaps, keyed by page index. A pager calls getPage for the page it
 * shows and loadMore as it moves, which renders the neighbours and evicts pages that are far away.
 */
package com.garvitro.utils

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.util.DisplayMetrics
import kotlin.math.abs

/**
 * Renders PDF pages to bitmaps at the screen density and keeps those near the current page.
 */
class PdfBitmapPool(
    private val pdfRenderer: PdfRenderer,
    private val config: Bitmap.Config,
    private val densityDpi: Int
) {

    /**
     * Public so callers can see which pages are cached. It holds one entry per rendered page until
     * loadMore removes it.
     */
    val bitmaps = HashMap<Int, Bitmap>()

    /**
     * The page's bitmap, rendered on first use and cached.
     */
    fun getPage(pagePosition: Int): Bitmap {
        return bitmaps.getOrPut(pagePosition) {
            // PdfRenderer allows only one open page at a time, so the page must be closed in
            // finally before the next openPage.
            val page = pdfRenderer.openPage(pagePosition)
            try {
                // Page sizes are in points; one point is drawn as one dp.
                val scale = densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT
                // At 480 dpi the scale is 480 / 160 = 3, so a 612 x 792 point page becomes a 1836
                // x 2376 bitmap; toInt truncates any fraction.
                val bitmap = Bitmap.createBitmap((page.width * scale).toInt(), (page.height * scale).toInt(), config)
                // Pages have no background of their own.
                bitmap.eraseColor(Color.WHITE)
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                bitmap
            } finally {
                page.close()
            }
        }
    }

    /**
     * Renders the pages on either side of pagePosition ahead of time and drops cached pages that
     * are further away than the pager keeps bound.
     */
    fun loadMore(pagePosition: Int) {
        // Example: at page 10, pages 9, 10 and 11 are rendered if missing, and keys below 7 or
        // above 13 are removed.
        for (position in pagePosition - PRELOAD_DISTANCE..pagePosition + PRELOAD_DISTANCE) {
            // Positions outside 0 until pageCount are skipped, so at page 0 only pages 0 and 1 are
            // rendered.
            if (position in 0 until pdfRenderer.pageCount) {
                getPage(position)
            }
        }
        bitmaps.keys.removeAll { abs(it - pagePosition) > KEEP_DISTANCE }
    }

    companion object {
        private const val PRELOAD_DISTANCE = 1
        private const val KEEP_DISTANCE = 3
    }
}
