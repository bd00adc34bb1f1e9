/*
 * Lists the three ways an account can authenticate: password, app password, OAuth2.
 */
package de.teltedex.caldavmail.domain

enum class AccountAuthentication { PASSWORD, APP_PASSWORD, OAUTH2 }
