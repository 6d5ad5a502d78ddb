/*
 * Builds a speech session for the engine selected by settings, device capability and configured
 * providers. spec() is re-resolved on every start, so setting changes apply to the next session.
 * start checks engine availability, then microphone permission, then picks a language tag, and
 * only then builds the session for that engine. Failures are returned as FailedSession values
 * instead of being thrown.
 */
package com.dradedex.agent.voice

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import com.dradedex.agent.i18n.AppLanguage
import com.dradedex.agent.settings.Provider
import com.dradedex.agent.settings.ProviderStore

/**
 * [VoiceSource] 实现：按 [spec] 解析出的引擎规格创建语音会话。
 *
 *  - [SpeechEngineSpec.Doubao]——录制 PCM 流，经 [DoubaoTransport] 连接豆包识别服务。
 *  - [SpeechEngineSpec.System]——使用设备上的系统语音识别服务。
 *  - [SpeechEngineSpec.Provider]——录制 PCM，由 [Transcriber] 交给供应商转写。
 *  - [SpeechEngineSpec.Unavailable]——不录音，直接返回失败会话。
 */
class VoiceInput(
    context: Context,
    private val settings: SpeechSettings,
    private val providers: ProviderStore,
    private val transcriber: (Provider) -> Transcriber = { Transcriber(ProviderStore.modelHttp, providers.clientHeaders(it)) },
) : VoiceSource {

    // Holds the application context, so this object does not retain the caller's context.
    private val context = context.applicationContext

    override fun spec(): SpeechEngineSpec = SpeechResolver.resolve(
        choice = settings.choice.value,
        capability = SystemSpeech.capability(context, settings.systemSilent.value),
        providers = providers.providers.value,
    )

    override fun start(language: String?): SpeechSession {
        val spec = spec()
        // Availability is checked before permission, so an unavailable engine reports its reason
        // even without microphone access.
        if (spec is SpeechEngineSpec.Unavailable) return FailedSession(SpeechFailure.Unavailable(spec.why))
        // 所有录音引擎都需要麦克风权限；缺少时返回失败会话。
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return FailedSession(SpeechFailure.NoPermission)
        }
        // 未指定语言时按应用语言转录。
        val tag = language ?: SystemSpeech.speechTag(AppLanguage.current(context))
        return when (spec) {
            is SpeechEngineSpec.System -> SystemSpeechSession(
                context = context,
                onDevice = spec.onDevice,
                tag = tag,
                onSilent = settings::noteSystemSilent,
                onAnswered = settings::noteSystemAnswered,
                services = SystemSpeech.attempts(SystemSpeech.services(context), settings.systemService),
            )
            is SpeechEngineSpec.Provider -> {
                // The injected factory makes one transcriber per session, and the ISO code is
                // derived from the tag once.
                val transcriber = transcriber(spec.provider)
                val iso = SystemSpeech.isoCode(tag)
                // The flush lambda looks up the provider key on every call, so a key changed
                // during a session is used by the next flush.
                ProviderSpeech(
                    recorder = PcmRecorder(),
                    flush = { pcm -> transcriber.transcribe(spec.provider, providers.providerKey(spec.provider.id), spec.model, spec.method, pcm, iso) },
                )
            }
            is SpeechEngineSpec.Doubao -> {
                // Missing Doubao credentials produce an Unavailable failure even though the spec
                // resolved to Doubao.
                val credentials = settings.doubaoCredentials()
                    ?: return FailedSession(SpeechFailure.Unavailable(SpeechEngineSpec.Why.DoubaoNotConfigured))
                // Each call of the transcript lambda creates a new DoubaoTransport and connects
                // with the captured credentials; this recorder uses automatic gain, unlike the
                // provider path.
                DoubaoSpeech(
                    recorder = PcmRecorder(autoGain = true),
                    transcript = { DoubaoTransport().connect(credentials, spec.resourceId) },
                )
            }
            is SpeechEngineSpec.Unavailable -> FailedSession(SpeechFailure.Unavailable(spec.why))
        }
    }
}
