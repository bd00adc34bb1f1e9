/*
 * Records one connection check's result; statusCode stays null unless given.
 */
package de.teltedex.caldavmail.domain

data class ConnectionCheckState(
    val success: Boolean,
    val detail: String,
    val statusCode: Int? = null,
)
