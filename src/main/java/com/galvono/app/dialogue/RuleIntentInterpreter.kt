/*
 * A stateless interpreter that turns text into a dialogue intent entirely through
 * IntentParser.parse.
 */
package com.galvono.app.dialogue

object RuleIntentInterpreter : AlarmIntentInterpreter {
    override fun interpret(text: String): DialogueIntent = IntentParser.parse(text)
}
