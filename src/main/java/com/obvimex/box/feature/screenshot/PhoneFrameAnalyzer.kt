/*
 * Finds a frame's screen opening by scanning pixels in row order and flood-filling each unvisited
 * near-transparent pixel into a 4-connected region. One visited array is shared between the scan
 * and every flood, so each pixel is claimed at most once. Regions under the pixel minimum are
 * ignored. Region sizes are compared by bounding-box area, not pixel count, and the winner's
 * inclusive box becomes left, top, width and height. The result is null when no region qualifies.
 */
package com.obvimex.box.feature.screenshot

import android.graphics.Bitmap

import java.util.ArrayDeque

/**
 * 在透明 PNG 边框中查找屏幕区域：优先选取不接触图片边缘的最大透明连通区域，
 * 以免把透明背景误判成屏幕；找不到时退回到最大的透明连通区域。
 */
object PhoneFrameAnalyzer {
    /**
     * A pixel counts as transparent when its alpha, on a 0–255 scale, is at most 24, so slightly
     * anti-aliased edge pixels still count.
     */
    private const val TransparentAlphaThreshold = 24
    /**
     * This minimum counts real pixels, not bounding-box area, so that small specks of transparency
     * are discarded.
     */
    private const val MinimumTransparentPixels = 400

    fun detectScreenBounds(frame: Bitmap): PhoneFrameScreenBounds? {
        val width = frame.width
        val height = frame.height
        if (width <= 0 || height <= 0) return null
        // Pixel (x, y) is stored at index y*width + x, the same packing the flood fill uses for
        // its queue.
        val visited = BooleanArray(width * height)
        var bestInterior: ComponentBounds? = null
        var bestAny: ComponentBounds? = null
        for (y in 0 until height) {
            for (x in 0 until width) {
                val offset = y * width + x
                if (visited[offset] || !isTransparent(frame.getPixel(x, y))) continue
                val component = floodTransparentComponent(frame, x, y, visited)
                if (component.pixelCount < MinimumTransparentPixels) continue
                // The comparison is strict, so on equal areas the region found first in row order
                // is kept.
                if (bestAny == null || component.area > bestAny.area) bestAny = component
                if (!component.touchesImageEdge(width, height) && (bestInterior == null || component.area > bestInterior.area)) {
                    bestInterior = component
                }
            }
        }
        val selected = bestInterior ?: bestAny ?: return null
        // right and bottom are inclusive, so 1 is added. For example, left 10 and right 109 give a
        // width of 100.
        return PhoneFrameScreenBounds(selected.left, selected.top, selected.right - selected.left + 1, selected.bottom - selected.top + 1)
    }

    /**
     * This is a breadth-first fill over packed indices. The start pixel is marked visited before
     * the loop so it is never queued twice.
     */
    private fun floodTransparentComponent(frame: Bitmap, startX: Int, startY: Int, visited: BooleanArray): ComponentBounds {
        val width = frame.width
        val queue = ArrayDeque<Int>()
        val start = startY * width + startX
        queue.add(start)
        visited[start] = true
        var left = startX
        var top = startY
        var right = startX
        var bottom = startY
        var pixelCount = 0
        while (queue.isNotEmpty()) {
            val index = queue.removeFirst()
            val x = index % width
            val y = index / width
            pixelCount++
            left = minOf(left, x)
            top = minOf(top, y)
            right = maxOf(right, x)
            bottom = maxOf(bottom, y)
            // Only the four orthogonal neighbours are followed, so regions that touch only
            // diagonally stay separate.
            visitNeighbor(frame, x - 1, y, visited, queue)
            visitNeighbor(frame, x + 1, y, visited, queue)
            visitNeighbor(frame, x, y - 1, visited, queue)
            visitNeighbor(frame, x, y + 1, visited, queue)
        }
        return ComponentBounds(left, top, right, bottom, pixelCount)
    }

    private fun visitNeighbor(frame: Bitmap, x: Int, y: Int, visited: BooleanArray, queue: ArrayDeque<Int>) {
        if (x !in 0 until frame.width || y !in 0 until frame.height) return
        val offset = y * frame.width + x
        // Neighbours are marked visited even when they are opaque. That costs nothing, because the
        // outer scan skips opaque pixels anyway.
        if (visited[offset]) return
        visited[offset] = true
        if (isTransparent(frame.getPixel(x, y))) queue.add(offset)
    }

    /**
     * ushr takes the top byte of the ARGB int without sign extension, which gives alpha as 0–255.
     */
    private fun isTransparent(color: Int): Boolean = (color ushr 24) <= TransparentAlphaThreshold

    private data class ComponentBounds(
        val left: Int,
        val top: Int,
        val right: Int,
        val bottom: Int,
        val pixelCount: Int
    ) {
        val area: Int get() = (right - left + 1) * (bottom - top + 1)
        /**
         * A region that reaches the border is treated as the outer background rather than as the
         * enclosed screen.
         */
        fun touchesImageEdge(width: Int, height: Int): Boolean = left <= 0 || top <= 0 || right >= width - 1 || bottom >= height - 1
    }
}
