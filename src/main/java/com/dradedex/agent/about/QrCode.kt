package com.dradedex.agent.about

/**
 * A QR code (ISO/IEC 18004) of a short text: byte mode, error correction level M, versions 1-10,
 * mask pattern 0. [modules] is size × size, true for dark.
 */
class QrCode private constructor(val size: Int, val modules: Array<BooleanArray>) {

    companion object {
        // Level M, versions 1..10 (index 0 unused).
        private val EC_PER_BLOCK = intArrayOf(-1, 10, 16, 26, 18, 24, 16, 18, 22, 22, 26)
        private val BLOCKS = intArrayOf(-1, 1, 1, 1, 2, 2, 4, 4, 4, 5, 5)

        /** Encodes [text] as UTF-8 in the smallest version that holds it; throws when it is too long. */
        fun encode(text: String): QrCode {
            val data = text.toByteArray(Charsets.UTF_8)
            val version = (1..10).firstOrNull { v -> 4 + (if (v < 10) 8 else 16) + data.size * 8 <= dataCodewords(v) * 8 }
                ?: throw IllegalArgumentException("text too long for a QR code: ${data.size} bytes")
            val bits = ArrayList<Boolean>()
            fun put(value: Int, count: Int) = (count - 1 downTo 0).forEach { bits += (value ushr it) and 1 == 1 }
            put(0b0100, 4)
            put(data.size, if (version < 10) 8 else 16)
            data.forEach { put(it.toInt() and 0xFF, 8) }
            val capacity = dataCodewords(version) * 8
            put(0, minOf(4, capacity - bits.size))
            put(0, (8 - bits.size % 8) % 8)
            var pad = 0xEC
            while (bits.size < capacity) {
                put(pad, 8)
                pad = pad xor 0xEC xor 0x11
            }
            val codewords = ByteArray(bits.size / 8) { i -> (0 until 8).fold(0) { acc, j -> (acc shl 1) or (if (bits[i * 8 + j]) 1 else 0) }.toByte() }
            return QrCode(version, interleave(version, codewords))
        }

        private fun rawModules(v: Int): Int {
            var result = (16 * v + 128) * v + 64
            if (v >= 2) {
                val align = v / 7 + 2
                result -= (25 * align - 10) * align - 55
                if (v >= 7) result -= 36
            }
            return result
        }

        private fun dataCodewords(v: Int) = rawModules(v) / 8 - EC_PER_BLOCK[v] * BLOCKS[v]

        /** Splits into blocks, adds each block's Reed-Solomon bytes and interleaves them. */
        private fun interleave(v: Int, data: ByteArray): ByteArray {
            val blocks = BLOCKS[v]
            val ecLen = EC_PER_BLOCK[v]
            val raw = rawModules(v) / 8
            val shortBlocks = blocks - raw % blocks
            val shortLen = raw / blocks
            val divisor = rsDivisor(ecLen)
            val all = ArrayList<ByteArray>()
            var k = 0
            for (i in 0 until blocks) {
                val len = shortLen - ecLen + (if (i < shortBlocks) 0 else 1)
                val dat = data.copyOfRange(k, k + len)
                k += len
                val ec = rsRemainder(dat, divisor)
                // Short blocks get a gap byte so every block has the same length for interleaving.
                val block = ByteArray(shortLen + 1)
                dat.copyInto(block, 0)
                ec.copyInto(block, if (i < shortBlocks) len + 1 else len)
                all += block
            }
            val out = ArrayList<Byte>()
            for (i in 0..shortLen) for (j in 0 until blocks) {
                if (i != shortLen - ecLen || j >= shortBlocks) out += all[j][i]
            }
            return out.toByteArray()
        }

        private fun mul(x: Int, y: Int): Int {
            var z = 0
            for (i in 7 downTo 0) {
                z = (z shl 1) xor ((z ushr 7) * 0x11D)
                z = z xor (((y ushr i) and 1) * x)
            }
            return z
        }

        private fun rsDivisor(degree: Int): IntArray {
            val result = IntArray(degree)
            result[degree - 1] = 1
            var root = 1
            repeat(degree) {
                for (j in result.indices) {
                    result[j] = mul(result[j], root)
                    if (j + 1 < result.size) result[j] = result[j] xor result[j + 1]
                }
                root = mul(root, 0x02)
            }
            return result
        }

        private fun rsRemainder(data: ByteArray, divisor: IntArray): ByteArray {
            val result = IntArray(divisor.size)
            for (b in data) {
                val factor = (b.toInt() and 0xFF) xor result[0]
                for (i in 0 until result.size - 1) result[i] = result[i + 1]
                result[result.size - 1] = 0
                for (i in result.indices) result[i] = result[i] xor mul(divisor[i], factor)
            }
            return ByteArray(result.size) { result[it].toByte() }
        }
    }

    private var function = Array(size) { BooleanArray(size) }

    private constructor(version: Int, codewords: ByteArray) : this(version * 4 + 17, Array(version * 4 + 17) { BooleanArray(version * 4 + 17) }) {
        drawFunctionPatterns(version)
        drawCodewords(codewords)
        // Mask 0: flip where (x + y) is even, data modules only.
        for (y in 0 until size) for (x in 0 until size) if (!function[y][x] && (x + y) % 2 == 0) modules[y][x] = !modules[y][x]
        drawFormatBits(0)
    }

    private fun set(x: Int, y: Int, dark: Boolean) {
        modules[y][x] = dark
        function[y][x] = true
    }

    private fun drawFunctionPatterns(version: Int) {
        for (i in 0 until size) {
            set(6, i, i % 2 == 0)
            set(i, 6, i % 2 == 0)
        }
        finder(3, 3)
        finder(size - 4, 3)
        finder(3, size - 4)
        val align = alignmentPositions(version)
        val n = align.size
        for (i in 0 until n) for (j in 0 until n) {
            if (i == 0 && j == 0 || i == 0 && j == n - 1 || i == n - 1 && j == 0) continue
            for (dy in -2..2) for (dx in -2..2) set(align[i] + dx, align[j] + dy, maxOf(kotlin.math.abs(dx), kotlin.math.abs(dy)) != 1)
        }
        drawFormatBits(0)
        if (version >= 7) {
            var rem = version
            repeat(12) { rem = (rem shl 1) xor ((rem ushr 11) * 0x1F25) }
            val bits = (version shl 12) or rem
            for (i in 0 until 18) {
                val bit = (bits ushr i) and 1 == 1
                val a = size - 11 + i % 3
                val b = i / 3
                set(a, b, bit)
                set(b, a, bit)
            }
        }
    }

    private fun finder(cx: Int, cy: Int) {
        for (dy in -4..4) for (dx in -4..4) {
            val x = cx + dx
            val y = cy + dy
            if (x in 0 until size && y in 0 until size) {
                val dist = maxOf(kotlin.math.abs(dx), kotlin.math.abs(dy))
                set(x, y, dist != 2 && dist != 4)
            }
        }
    }

    private fun alignmentPositions(version: Int): IntArray {
        if (version == 1) return IntArray(0)
        val n = version / 7 + 2
        val step = (version * 4 + n * 2 + 1) / (n * 2 - 2) * 2
        val result = IntArray(n)
        result[0] = 6
        var pos = size - 7
        for (i in n - 1 downTo 1) {
            result[i] = pos
            pos -= step
        }
        return result
    }

    /** Format information for level M and [mask], both copies, plus the dark module. */
    private fun drawFormatBits(mask: Int) {
        val data = (0 shl 3) or mask
        var rem = data
        repeat(10) { rem = (rem shl 1) xor ((rem ushr 9) * 0x537) }
        val bits = ((data shl 10) or rem) xor 0x5412
        fun bit(i: Int) = (bits ushr i) and 1 == 1
        for (i in 0..5) set(8, i, bit(i))
        set(8, 7, bit(6))
        set(8, 8, bit(7))
        set(7, 8, bit(8))
        for (i in 9 until 15) set(14 - i, 8, bit(i))
        for (i in 0 until 8) set(size - 1 - i, 8, bit(i))
        for (i in 8 until 15) set(8, size - 15 + i, bit(i))
        set(8, size - 8, true)
    }

    private fun drawCodewords(data: ByteArray) {
        var i = 0
        var right = size - 1
        while (right >= 1) {
            if (right == 6) right = 5
            for (vert in 0 until size) for (j in 0..1) {
                val x = right - j
                val upward = ((right + 1) and 2) == 0
                val y = if (upward) size - 1 - vert else vert
                if (!function[y][x] && i < data.size * 8) {
                    modules[y][x] = ((data[i ushr 3].toInt() ushr (7 - (i and 7))) and 1) == 1
                    i++
                }
            }
            right -= 2
        }
    }
}
