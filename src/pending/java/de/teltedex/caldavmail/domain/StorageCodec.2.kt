package de.teltedex.caldavmail.domain

import androidx.compose.runtime.internal.StabilityInferred

private const val accountsVersionV2 = "accounts-v2"

private const val accountsVersionV3 = "accounts-v3"

private const val accountsVersionV4 = "accounts-v4"

private const val accountsVersionV5 = "accounts-v5"

private const val accountsVersionV6 = "accounts-v6"

private const val accountsVersionV7 = "accounts-v7"

private const val accountsVersionV8 = "accounts-v8"

@StabilityInferred(parameters = 1)
object StorageCodec {
    fun decodeAccounts(raw: String): List<AccountDraft> {
        val decoder = Decoder(raw)
        // The first value selects the layout; each version must keep reading fields in exactly the
        // order its writer wrote them, or every later field shifts.
        return when (val version = decoder.value()) {
            accountsVersionV8 -> {
                // Each account record is read in full before any trailing section, so every later
                // section holds exactly one value per account, in the same order as the records.
                val accounts = List(decoder.count()) { account(decoder, true, true, true, true, true) }
                // Later fields follow all account records; each one is applied only if still present.
                val withSignatures = if (decoder.hasRemaining) {
                    // Reusing the decoded list keeps earlier sections' values; each step copies
                    // the draft and replaces one field only.
                    accounts.map { draft ->
                        draft.copy(
                            signatureUsage = signatureUsage(decoder),
                        )
                    }
                } else {
                    accounts
                }
                // Every trailing section is all-or-nothing across accounts: once a section starts,
                // each account consumes one value, so a section cut short partway fails rather
                // than leaving some accounts updated.
                val withMailboxOverrides = if (decoder.hasRemaining) {
                    withSignatures.map { draft ->
                        draft.copy(
                            mailboxOverrides = decodeMailboxOverrides(decoder.value()),
                        )
                    }
                } else {
                    withSignatures
                }
                val withIndicator = if (decoder.hasRemaining) {
                    withMailboxOverrides.map { draft ->
                        draft.copy(
                            indicator = decoder.value().toBooleanStrictOrNull(),
                        )
                    }
                } else {
                    withMailboxOverrides
                }
                val withFormat = if (decoder.hasRemaining) {
                    withIndicator.map { draft ->
                        draft.copy(
                            format = decoder.value(),
                        )
                    }
                } else {
                    withIndicator
                }
                val withStructuredTransport = if (decoder.hasRemaining) {
                    withFormat.map { draft ->
                        draft.withEncodedMailTls(decoder.value())
                    }
                } else {
                    withFormat
                }
                val withAliases = if (decoder.hasRemaining) {
                    withStructuredTransport.map { draft ->
                        draft.copy(aliases = decodeMailAliases(decoder.value()))
                    }
                } else {
                    withStructuredTransport
                }
                val withAliasSignatures = if (decoder.hasRemaining) {
                    withAliases.map { draft ->
                        draft.withEncodedAliasSignatureHtml(decoder.value())
                    }
                } else {
                    withAliases
                }
                val withOtherInboxFlag = if (decoder.hasRemaining) {
                    withAliasSignatures.map { draft ->
                        draft.copy(otherInbox = decoder.bool())
                    }
                } else {
                    withAliasSignatures
                }
                val withUnreadCountTargets = if (decoder.hasRemaining) {
                    withOtherInboxFlag.map { draft ->
                        draft.withEncodedUnreadCountTargets(decoder.value())
                    }
                } else {
                    withOtherInboxFlag
                }
                if (decoder.hasRemaining) {
                    withUnreadCountTargets.map { draft ->
                        draft.copy(
                            // A negative stored value means no per-account interval.
                            syncIntervalMinutes = decoder.int()
                                .takeIf { it >= 0 }
                                ?.let(::normalizeSyncIntervalMinutes),
                        )
                    }
                } else {
                    withUnreadCountTargets
                }
            }

            // Older versions carry no trailing sections, so their drafts keep the defaults for
            // signatures, overrides, aliases and the later fields.
            accountsVersionV7 -> {
                List(decoder.count()) { account(decoder, true, true, true, true) }
            }

            accountsVersionV6 -> {
                List(decoder.count()) { account(decoder, true, true, true) }
            }

            accountsVersionV5 -> {
                List(decoder.count()) { account(decoder, true, true, false) }
            }

            accountsVersionV4 -> {
                List(decoder.count()) { account(decoder, true, false, false) }
            }

            accountsVersionV3 -> {
                // The boolean flags choose which optional fields each record holds; they must
                // match what that version wrote, since the decoder has no field names to resync
                // on.
                List(decoder.count()) { account(decoder, false, false, false) }
            }

            accountsVersionV2 -> {
                // This version predates the shared record reader and stores exactly these eight
                // fields in this order.
                List(decoder.count()) {
                    AccountDraft(
                        id = decoder.value(),
                        emailAddress = decoder.value(),
                        displayName = decoder.value(),
                        syncIdentity = decoder.value(),
                        caldavEndpoint = decoder.int(),
                        imapHost = decoder.value(),
                        imapPort = decoder.int(),
                        smtpHost = decoder.value(),
                    )
                }
            }

            else -> throw IllegalStateException(
                "Nicht unterstützte Kontospeicher-Version: $version",
            )
        }
    }
}
