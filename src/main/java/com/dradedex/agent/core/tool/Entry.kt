package com.dradedex.agent.core.tool

/**
 * 工具的进入方式。
 *  - Opens：走完它，人就到了另一处(App 或网页)。
 *  - Alone：人哪也没去，只在原地干活。
 */
enum class Entry { Opens, Alone }
