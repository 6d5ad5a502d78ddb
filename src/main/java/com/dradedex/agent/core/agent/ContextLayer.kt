/*
 * Groups context kinds into four layers: task, knowledge, skills and runtime.
 */
package com.dradedex.agent.core.agent

enum class ContextLayer { Task, Knowledge, Skills, Runtime }
