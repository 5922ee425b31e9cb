/*
 * Receives TtsEngine callbacks; each has an empty default, so implementers override only what they
 * need.
 */
package cn.ms.pages.replica.feature.tts

interface TtsListener {
    fun onStateChanged(state: TtsState) {}
    fun onSentenceStart(index: Int, total: Int, text: String) {}
    fun onSentenceDone(index: Int, total: Int) {}
    fun onFinished() {}
    fun onError(message: String) {}
}
