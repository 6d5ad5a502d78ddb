package com.dradedex.agent.voice

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.text.Charsets

/**
 * WAV 封装：将 16 位单声道 PCM 样本包装为完整的 WAV 文件。纯 JVM，无 Android 依赖。
 *
 * 小端："RIFF" | u32 chunkSize | "WAVE" | "fmt " | u32 16 | u16 1（PCM）|
 * u16 1 （mono）| u32 rate | u32 bytes/s | u16 2 （block align）| u16 16 (bits) | "data" | u32
 * dataLen | 样本
 */
internal object Wav {

    /** 默认采样率（Hz）。 */
    const val RATE: Int = 16_000

    /** 将 [pcm16]（单声道 16 位 PCM）封装为完整 WAV 文件。 */
    fun encode(pcm16: ShortArray, rate: Int = RATE): ByteArray {
        // 1 s at 16 kHz is 16000 samples, which is 32000 data bytes.
        val dataLen = pcm16.size * 2 // 每个样本 2 字节
        val buf = ByteBuffer.allocate(HEADER + dataLen).order(ByteOrder.LITTLE_ENDIAN)
        buf.put("RIFF".toByteArray(Charsets.US_ASCII))
        // RIFF size excludes the first 8 bytes: 44 − 8 = 36 plus data.
        buf.putInt(36 + dataLen) // chunkSize
        buf.put("WAVE".toByteArray(Charsets.US_ASCII))
        buf.put("fmt ".toByteArray(Charsets.US_ASCII))
        buf.putInt(16) // fmt chunk 大小
        buf.putShort(1) // 音频格式=PCM
        buf.putShort(1) // 声道数=1
        buf.putInt(rate) // 采样率
        buf.putInt(rate * 2) // 字节率（mono*16bit/8）
        buf.putShort(2) // 块对齐=通道*16bit/8
        buf.putShort(16) // 位深度
        buf.put("data".toByteArray(Charsets.US_ASCII))
        buf.putInt(dataLen) // 数据块大小
        for (s in pcm16) buf.putShort(s)
        return buf.array()
    }

    /** 生成 [ms] 毫秒静音的 WAV 文件。 */
    fun silence(ms: Int, rate: Int = RATE): ByteArray =
        encode(ShortArray(ms * rate / 1000), rate)

    /** WAV 头部长度（字节）；数据从此偏移开始。 */
    private const val HEADER = 44
}
