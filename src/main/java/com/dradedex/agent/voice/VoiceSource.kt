package com.dradedex.agent.voice

/**
 * 语音输入源：解析当前语音引擎，并开始一次录音与识别会话。
 */
interface VoiceSource {
    /** 当前解析出的语音引擎规格。 */
    fun spec(): SpeechEngineSpec

    /**
     * 开始一次语音会话。[language] 是转录语言标签；为 null 时由实现选择默认语言。
     * 始终返回一个 [SpeechSession]，失败以失败会话表示。
     */
    fun start(language: String? = null): SpeechSession
}
