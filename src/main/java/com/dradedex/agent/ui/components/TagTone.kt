package com.dradedex.agent.ui.components

/** 태그 톤. */
enum class TagTone { Neutral, Accent }
