/*
 * Lists the avatar moods, each carrying a display title.
 */
package com.dradedex.agent.ui.components

enum class GrokBotMood(val title:String){Idle("待机"),Happy("开心"),Wink("眨眼"),Thinking("思考"),Curious("好奇"),Shocked("惊讶"),Sleepy("休眠")}
