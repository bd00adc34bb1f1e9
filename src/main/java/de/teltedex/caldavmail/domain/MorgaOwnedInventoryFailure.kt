package de.teltedex.caldavmail.domain

/**
 * Failure of an owned-inventory request. The stable code drives orchestration decisions;
 * the original error remains in the cause chain.
 */
class MorgaOwnedInventoryFailure(
    val code: String,
    cause: Throwable? = null,
) : IllegalStateException(cause)
