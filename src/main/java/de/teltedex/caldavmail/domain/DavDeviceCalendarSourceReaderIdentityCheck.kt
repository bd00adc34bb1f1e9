package de.teltedex.caldavmail.domain

// The checkpoint is local to the identity lookup, so it is handed in by the caller.
private suspend fun checkIdentity(
    reader: DavDeviceCalendarSourceReader,
    binding: DavDeviceBinding,
    selectedAccount: AccountDraft,
    checkpoint: suspend (DavDeviceCalendarSourceReader, DavDeviceBinding, AccountDraft) -> Unit,
) {
    // The checkpoint alone decides whether the identity still holds here.
    checkpoint(reader, binding, selectedAccount)
}
