/*
 * Draws sample notebook ledger pages for the built-in demo data and loads user photos as bitmaps
 * sized for the app. The draw function looks up a page in the sample list, paints paper, ruled
 * lines and a margin rule, then writes the title and each row in a cursive face with a small
 * jitter so the text looks handwritten. The load function reads the image three times: once for
 * its bounds, once to decode it downsampled, and once for its EXIF rotation. It then rotates and
 * scales the result in a single matrix pass.
 */
package com.zenveria.kaye

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import kotlin.math.max

/**
 * Procedurally drawn sample ledger pages: rows of handwritten-looking text
 * on ruled notebook paper.
 */
object Samples {

    data class Page(
        val id: String,
        val label: String,
        val title: String,
        val lines: List<String>,
    )

    /**
     * Sample pages. The draw function treats rows that start with "Total" as totals and draws them
     * bold and underlined, and it skips empty strings while keeping their slot, which leaves a
     * blank ruled line.
     */
    val PAGES = listOf(
        Page(
            "en", "Sales (EN)", "Tuesday - Sales",
            listOf(
                "Rice  3 cups x 250 = 750",
                "Beans  2 x 300 = 600",
                "Oil  1 bottle = 450",
                "Sugar  4 x 75 = 300",
                "",
                "Total   2100",
            ),
        ),
        Page(
            "ht", "Lavant + kredi", "Madi 11 - Lavant",
            listOf(
                "Diri  4 mamit x 250 = 1000",
                "Pwa  2 x 300 = 600",
                "Savon  5 x 60 = 300",
                "Total  1900",
                "",
                "Kredi: Madan Pòl  500",
                "Jean peye  200",
            ),
        ),
        Page(
            "err", "Page with a mistake", "Wednesday - Sales",
            listOf(
                "Flour  2 sacks x 1500 = 3000",
                "Soap  6 x 60 = 360",
                "Charcoal  1 = 400",
                "",
                "Total   3860",
            ),
        ),
    )

    private const val W = 900
    private const val H = 1150
    private const val MARGIN = 110f
    private const val LINE = 70f

    fun draw(id: String): Bitmap {
        // An unknown id falls back to the first page instead of failing.
        val page = PAGES.firstOrNull { it.id == id } ?: PAGES[0]
        val bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)

        // Cream notebook paper.
        val bg = Paint().apply {
            shader = LinearGradient(
                0f, 0f, W.toFloat(), H.toFloat(),
                0xFFFBFAF5.toInt(), 0xFFF1EFE6.toInt(), Shader.TileMode.CLAMP,
            )
        }
        c.drawRect(0f, 0f, W.toFloat(), H.toFloat(), bg)

        // Ruled lines.
        val rule = Paint().apply { color = 0x4700209F; strokeWidth = 2f }
        // With H = 1150, rules are drawn while y < 1120: 170, 240, … 1080, which is fourteen lines
        // spaced LINE apart.
        var y = 170f
        while (y < H - 30) {
            c.drawLine(0f, y, W.toFloat(), y, rule)
            y += LINE
        }
        val margin = Paint().apply { color = 0x8CD21034.toInt(); strokeWidth = 3f }
        c.drawLine(MARGIN, 0f, MARGIN, H.toFloat(), margin)

        // Handwritten look: cursive face plus a small seeded jitter in position and rotation.
        val hand = Typeface.create("cursive", Typeface.NORMAL)
        val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF16245E.toInt()
            typeface = hand
            textSize = 52f
        }
        // The seed comes only from the first character of the id, so "en" and "err" share the same
        // jitter sequence. For "en" it starts at 101.
        var seed = page.id[0].code.toLong()
        fun jitter(): Float {
            // Seed stays in [0, 233280), so jitter returns a value in [-0.5, 0.5). For example,
            // 101 becomes 55578, giving about -0.26.
            seed = (seed * 9301 + 49297) % 233280
            return (seed.toFloat() / 233280f - 0.5f)
        }

        // Title.
        ink.textSize = 58f
        ink.isFakeBoldText = true
        // Title rotation is at most ±0.6 degrees.
        drawRotatedText(c, ink, page.title, MARGIN + 30f, 140f, jitter() * 1.2f)

        // Rows.
        ink.textSize = 48f
        ink.isFakeBoldText = false
        page.lines.forEachIndexed { i, line ->
            if (line.isEmpty()) return@forEachIndexed
            // Row index i includes skipped empty lines, so row 5 sits near 225 + 5·70 = 575
            // whatever comes before it. Only drawn rows advance the jitter.
            val row = 225f + i * LINE + jitter() * 6f
            if (line.startsWith("Total")) {
                ink.isFakeBoldText = true
                // Total rows shift by up to ±5 px horizontally and tilt by up to ±0.5 degrees.
                drawRotatedText(c, ink, line, MARGIN + 40f + jitter() * 10f, row, jitter())
                // underline
                val underline = Paint().apply { color = 0xFF16245E.toInt(); strokeWidth = 2.5f }
                // The line runs from x = 140 to x = 560 (W − 340), rising 4 px to the right, about
                // 52–56 px above the row baseline.
                c.drawLine(MARGIN + 30f, row - 52f, W - 340f, row - 56f, underline)
                // Bold is reset so the rows that follow draw in the regular weight.
                ink.isFakeBoldText = false
            } else {
                drawRotatedText(c, ink, line, MARGIN + 30f + jitter() * 12f, row, jitter() * 1.4f)
            }
        }
        return bmp
    }

    private fun drawRotatedText(c: Canvas, p: Paint, s: String, x: Float, y: Float, deg: Float) {
        // Save and restore keep each rotation local to one string, so the tilts do not add up
        // across rows.
        c.save()
        c.rotate(deg, x, y)
        c.drawText(s, x, y, p)
        c.restore()
    }

    /**
     * Loads a photo: downsample while decoding so a large image stays small in
     * memory, honor EXIF rotation, and downscale the long edge to 1280.
     */
    fun load(context: Context, uri: Uri): Bitmap? {
        // This first pass reads only the bounds and does not allocate pixels.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, opts)
        }
        // A stream that could not be opened, or bounds that could not be read, leaves outWidth
        // non-positive.
        if (opts.outWidth <= 0) return null
        var sample = 1
        // Doubles the sample size while the halved long edge stays at 1280 or more. For a 4000 px
        // edge: 2000 ≥ 1280 gives 2, then 1000 stops, so the image decodes at about 2000.
        while (max(opts.outWidth, opts.outHeight) / (sample * 2) >= 1280) sample *= 2
        val bmp = context.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: return null

        val rotation = runCatching {
            // Each stream is consumed by its reader, so a fresh one is opened for the EXIF read.
            // Any failure counts as no rotation.
            context.contentResolver.openInputStream(uri)?.use {
                ExifInterface(it).rotationDegrees
            } ?: 0
        }.getOrDefault(0)

        // Never upscales. A 2000 px edge gives 0.64, which brings it to 1280.
        val scale = minOf(1f, 1280f / max(bmp.width, bmp.height))
        val m = Matrix().apply {
            postRotate(rotation.toFloat())
            postScale(scale, scale)
        }
        // The decoded bitmap is returned as is when no rotation or scaling is needed.
        return if (rotation != 0 || scale != 1f) {
            Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
        } else bmp
    }
}
