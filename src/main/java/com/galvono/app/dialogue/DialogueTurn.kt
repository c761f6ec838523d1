/*
 * Bundles one reply with its action, optional pending state and offered choices.
 */
package com.galvono.app.dialogue

data class DialogueTurn(
    val reply: String,
    val action: DialogueAction,
    val pending: Pending? = null,
    val choices: List<DialogueChoice> = emptyList(),
)
