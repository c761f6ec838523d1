package com.galvono.app.dialogue

/** 返回给用户的候选。 */
data class DialogueChoice(val label: String, val utterance: String)
