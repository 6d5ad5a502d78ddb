/*
 * Left and Right are its only values, so a side check is a two-way choice.
 */
package com.dradedex.agent.capsule

/** 存活操作板停靠的左右边。 */
enum class DockSide {
    Left,
    Right,
}
