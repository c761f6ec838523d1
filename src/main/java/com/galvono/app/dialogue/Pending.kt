/*
 * A dialogue step waiting on the user's reply: a missing time, confirming a time already past,
 * choosing among candidate alarm ids, or confirming a bulk action over listed ids.
 */
package com.galvono.app.dialogue

sealed class Pending {
    /**
     * Every variant must supply its creation time and attempt count; attempts defaults to 0, and
     * data-class copy can raise it.
     */
    abstract val createdAtMillis: Long
    abstract val attempts: Int

    data class NeedTime(
        val draft: AlarmDraft,
        override val createdAtMillis: Long,
        override val attempts: Int = 0,
    ) : Pending()

    data class ConfirmPast(
        val retry: AlarmDraft,
        override val createdAtMillis: Long,
        override val attempts: Int = 0,
    ) : Pending()

    data class Choose(
        val purpose: ChoosePurpose,
        val candidateIds: List<Long>,
        override val createdAtMillis: Long,
        override val attempts: Int = 0,
    ) : Pending()

    data class ConfirmDeleteAll(
        val ids: List<Long>,
        val disableOnly: Boolean,
        override val createdAtMillis: Long,
        override val attempts: Int = 0,
    ) : Pending()
}
