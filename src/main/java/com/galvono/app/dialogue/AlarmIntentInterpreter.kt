package com.galvono.app.dialogue

/**
 * An intent interpreter: turns one utterance into a structured [DialogueIntent].
 */
fun interface AlarmIntentInterpreter {
    /**
     * Always returns exactly one intent for the utterance; the result is never null.
     */
    fun interpret(text: String): DialogueIntent
}
