package com.dradedex.agent.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dradedex.agent.about.QrCode

/** [content] drawn as a QR code, dark modules on white with a quiet zone, described as [description]. */
@Composable
fun QrCodeImage(content: String, description: String, modifier: Modifier = Modifier) {
    val code = remember(content) { QrCode.encode(content) }
    Canvas(modifier.semantics { contentDescription = description }) {
        drawRect(Color.White)
        val cells = code.size + 8
        val cell = minOf(size.width, size.height) / cells
        for (y in 0 until code.size) for (x in 0 until code.size) {
            if (code.modules[y][x]) {
                drawRect(Color.Black, Offset((x + 4) * cell, (y + 4) * cell), Size(cell, cell))
            }
        }
    }
}

/** A [size]-dp QR code of [content]. */
@Composable
fun QrView(content: String, size: Int) {
    QrCodeImage(content, content, Modifier.size(size.dp))
}
