/*
 * A closed set of dialogue intents, each carrying its own parameters, so a when over them needs no
 * else branch.
 */
package com.galvono.app.dialogue

/** 对话意图识别结果：操作 + 参数。 */
sealed class DialogueAction {
    data class Create(val draft: AlarmDraft) : DialogueAction()
    data class Modify(val id: Long, val draft: AlarmDraft) : DialogueAction()
    data class Delete(val ids: List<Long>, val disableOnly: Boolean) : DialogueAction()
    data class Show(val ids: List<Long>) : DialogueAction()
    data class Search(val text: String) : DialogueAction()
    data class Snooze(val minutes: Int) : DialogueAction()
    /**
     * Dismiss and None carry no parameters, so each is a single shared instance.
     */
    data object Dismiss : DialogueAction()
    data object None : DialogueAction()
}
