/*
 * Holds the single item code sent when adding a subscription.
 */
package com.galvono.core.model

data class AddSubscriptionRequest(val itemCode: String)
