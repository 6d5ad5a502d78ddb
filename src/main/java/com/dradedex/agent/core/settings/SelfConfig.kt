package com.dradedex.agent.core.settings

/**
 * The agent's window onto its own settings: a list the agent may look at, and one key at a time it
 * may write.
 *
 * [set] may refuse; the refusal comes back as a message rather than an exception, and the tool
 * reports it to the agent.
 */
interface SelfConfig {
  /**
   * An empty choices list means no fixed set, and SettingsList then leaves the choices field out.
   */
  data class Option(
    val key: String,
    val label: String,
    val value: String,
    /** The allowed values, if the setting has a fixed set of them. */
    val choices: List<String> = emptyList(),
  )

  /**
   * SettingsList reports every option returned here as is.
   */
  fun options(): List<Option>

  /**
   * A null return means the value was set; otherwise the returned [String] says why it was refused.
   */
  fun set(key: String, value: String): String?
}
