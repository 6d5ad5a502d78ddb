@file:JvmName("ArgsKt")

package com.dradedex.agent.core.tool

import kotlin.text.Regex

/** Any ref form: page `@eN` or located `@vN`, `@v_txtN`, `@txtN`. */
internal val REF_RE = Regex("^@(e[1-9]\\d*|v[1-9]\\d*|v_txt\\d+|txt\\d+)$")

/** Page refs only (`@eN`, positive). */
val PAGE_REF_RE = Regex("^@e[1-9]\\d*$")

/** Refs minted by locating on screen; only tapping or typing accepts them. */
val LOCATED_REF = Regex("^@(v[1-9]\\d*|v_txt\\d+|txt\\d+)$")

val VISUAL_TXT_REF = Regex("^@(v_txt|txt)(\\d+)$")

/** Extra keys tolerated on every tool without being declared in its schema. */
internal val SAFE_EXTRA_KEYS = setOf(
  "thought", "thoughts", "reason", "rationale", "explanation", "comment",
  "action", "label",
  "appName", "app", "description", "memo", "note", "summary",
  "target", "element", "role", "index",
  "id", "name", "title",
  "text_hint", "target_name",
)
