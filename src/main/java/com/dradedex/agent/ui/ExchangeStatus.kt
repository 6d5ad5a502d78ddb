package com.dradedex.agent.ui

/** Where one exchange (a goal and its run) stands. */
enum class ExchangeStatus { Working, Waiting, Done, Failed, Stopped }
