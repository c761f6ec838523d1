package com.galvono.core.usage

/**
 * OK and INVALID remove the batch; RETRY keeps it pending.
 */
enum class UsageSendResult { OK, INVALID, RETRY }
