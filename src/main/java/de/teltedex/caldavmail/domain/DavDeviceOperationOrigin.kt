/*
 * Records what started an operation: initial seed, user change or administration.
 */
package de.teltedex.caldavmail.domain

enum class DavDeviceOperationOrigin { INITIAL_SEED, USER_CHANGE, ADMINISTRATION }
