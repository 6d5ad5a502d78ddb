package com.dradedex.agent.core.cap.sandbox

private class SearchTimeout : RuntimeException(null, null, false, false)
