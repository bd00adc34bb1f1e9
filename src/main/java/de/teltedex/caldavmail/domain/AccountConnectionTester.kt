/*
 * Tests an account draft, giving an overall summary or one mail protocol's check state.
 */
package de.teltedex.caldavmail.domain

interface AccountConnectionTester {
    suspend fun test(
        account: AccountDraft,
    ): ConnectionTestSummary

    suspend fun testMail(
        account: AccountDraft,
        protocol: MailConnectionProtocol,
    ): ConnectionCheckState
}
