package com.dradedex.agent.ui.components

/** 세로 타임라인 한 칸의 상태. */
enum class StepState { Done, Current, Paused, Failed }
