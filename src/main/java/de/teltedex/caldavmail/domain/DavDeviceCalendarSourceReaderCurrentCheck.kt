/*
 * Calls current first, then throws DavDeviceCalendarSourceChanged when the binding's account
 * differs from the selected one.
 */
package de.teltedex.caldavmail.domain

private suspend fun checkCurrentAccount(
    reader: DavDeviceCalendarSourceReader,
    binding: DavDeviceBinding,
    selectedAccount: AccountDraft,
) {
    reader.current(binding)
    if (reader.account(binding) != selectedAccount) {
        throw DavDeviceCalendarSourceChanged()
    }
}
