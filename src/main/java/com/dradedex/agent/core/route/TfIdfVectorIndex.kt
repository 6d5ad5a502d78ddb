/*
 * Weights text features by TF-IDF and scales each vector to unit length. rebuild sets the document
 * counts that vectorize reads; before any rebuild, every term gets idf 1.
 */
package com.dradedex.agent.core.route

import kotlin.math.ln
import kotlin.math.sqrt

class TfIdfVectorIndex {
    private val docFreq = mutableMapOf<String, Int>()
    private var docCount = 0

    fun rebuild(documents: Iterable<String>) {
        docFreq.clear()
        docCount = 0
        documents.forEach { doc ->
            val tf = MultilingualSemanticVectorizer.extractFeatures(doc)
            // Documents without features count toward neither docCount nor any term's frequency.
            if (tf.isEmpty()) return@forEach
            docCount++
            tf.keys.forEach { term ->
                docFreq[term] = (docFreq[term] ?: 0) + 1
            }
        }
    }

    fun vectorize(text: String): Map<String, Double> {
        val tf = MultilingualSemanticVectorizer.extractFeatures(text)
        if (tf.isEmpty()) return emptyMap()
        val out = HashMap<String, Double>(tf.size)
        val n = docCount.coerceAtLeast(1)
        var sumSq = 0.0
        for ((term, freq) in tf) {
            val df = docFreq[term] ?: 0
            // With docCount 3 and df 1, idf is 1 + ln(4/2) ≈ 1.69; terms unseen by rebuild keep
            // 1.0.
            val idf = if (df == 0) 1.0 else (1.0 + ln((n + 1.0) / (df + 1.0)))
            val w = freq * idf
            out[term] = w
            sumSq += w * w
        }
        if (sumSq <= 0.0) return emptyMap()
        val inv = 1.0 / sqrt(sumSq)
        for ((k, v) in out) out[k] = v * inv
        return out
    }
}
