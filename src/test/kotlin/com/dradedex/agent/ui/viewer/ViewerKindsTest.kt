package com.dradedex.agent.ui.viewer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ViewerKindsTest {
    @Test
    fun picksTheViewerByKind() {
        assertEquals(ViewerKind.Html, ViewerKinds.of("Text/HTML; charset=utf-8", "page"))
        assertEquals(ViewerKind.Markdown, ViewerKinds.of(null, "README.MD"))
        assertEquals(ViewerKind.Pdf, ViewerKinds.of("application/pdf", "x.bin"))
        assertEquals(ViewerKind.Image, ViewerKinds.of(null, "photo.jpeg"))
        assertEquals(ViewerKind.Text, ViewerKinds.of(null, "build.gradle"))
    }

    @Test
    fun explicitMimeWinsThenExtensionThenGenericText() {
        assertEquals(ViewerKind.Image, ViewerKinds.of("image/png", "notes.md"))
        assertEquals(ViewerKind.Markdown, ViewerKinds.of("text/plain", "notes.md"))
        assertEquals(ViewerKind.Text, ViewerKinds.of("application/ld+json", "data"))
        assertEquals(ViewerKind.Text, ViewerKinds.of("image/tiff", "scan.txt"))
        assertNull(ViewerKinds.of("image/tiff", "scan"))
        assertNull(ViewerKinds.of("application/zip", "a.tar.gz"))
    }
}
