/*
 * Says whether the chosen alarm is cancelled or changed by a draft.
 */
package com.galvono.app.dialogue

/** 选择之后要做的操作。 */
sealed class ChoosePurpose {
    data class Cancel(val disableOnly: Boolean) : ChoosePurpose()

    data class Modify(val change: AlarmDraft) : ChoosePurpose()
}
