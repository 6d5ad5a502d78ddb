package com.dradedex.agent.core.vision

/**
 * Image operations on encoded images (PNG or JPEG bytes). Boxes are `[left, top, right, bottom]`
 * in pixels.
 */
interface ImageOps {
    /** Width and height; throws for bytes that are not an image. */
    fun size(img: ByteArray): Pair<Int, Int>
    /** A 64-bit average hash, for telling near-identical frames apart. */
    fun aHash(img: ByteArray): Long
    /** The image as JPEG, its longer side at most [maxSide]. */
    fun toJpeg(img: ByteArray, maxSide: Int, quality: Int): ByteArray
    /** The image with a frame drawn [expandPx] outside [box] (0..999 coordinates), [strokePx] wide. */
    fun drawFrame(img: ByteArray, box: IntArray, expandPx: Int = 4, strokePx: Int = 6): ByteArray
    fun crop(img: ByteArray, box: IntArray): ByteArray
    fun scale(img: ByteArray, factor: Double): ByteArray
    /** ARGB pixels, row by row. */
    fun pixels(img: ByteArray): IntArray
    fun isMostlyBlack(img: ByteArray): Boolean
    /** The image with numbered badges: each mark is (number, box). */
    fun drawVisualMarks(img: ByteArray, marks: List<Pair<Int, IntArray>>): ByteArray
}
