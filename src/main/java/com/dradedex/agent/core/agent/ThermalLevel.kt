package com.dradedex.agent.core.agent

/**
 * The device's thermal level, mildest first, so levels compare by severity
 * (`thermalLevel >= ThermalLevel.SEVERE`). [DeviceThermalMonitor][com.dradedex.agent.edge.DeviceThermalMonitor]
 * maps the platform's thermal status onto it.
 */
enum class ThermalLevel { NONE, LIGHT, MODERATE, SEVERE, CRITICAL }
