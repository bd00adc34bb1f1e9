/*
 * True when any record's binding lags its current revision or epoch, or when acceptance is missing
 * or behind.
 */
@file:JvmName("MorgaHostedDavTeamResourcesKt")

package de.teltedex.caldavmail.domain

fun MorgaDavTeamResource.hasUnpublishedPrivateWork(): Boolean =
    records.any { it.boundRevision != it.revision || it.boundEpoch != it.keyEpoch ||
        acceptedRevision == null || it.resourceRevision < acceptedRevision }
