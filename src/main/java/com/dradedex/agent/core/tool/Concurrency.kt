package com.dradedex.agent.core.tool

/** 工具的调度方式——能否与其他工具并发。 */
enum class Concurrency { Serial, ParallelSafe }
