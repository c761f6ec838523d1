/*
 * Groups an hour, a minute and a periodExplicit flag, each defaulting to null.
 */
package com.galvono.core.model

data class ModelClock(
    val hour: Int? = null,
    val minute: Int? = null,
    val periodExplicit: Boolean? = null,
)
