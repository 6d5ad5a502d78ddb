package com.dradedex.agent.ui.viewer

/** How a file is shown: as a web page, rendered Markdown, PDF pages, an image or plain text. */
enum class ViewerKind { Html, Markdown, Pdf, Image, Text }
